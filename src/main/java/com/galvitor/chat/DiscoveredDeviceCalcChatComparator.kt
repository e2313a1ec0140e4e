/*
 * Sorts devices with isCalcChat true ahead of false ones, because true compares greater.
 */
package com.galvitor.chat

class DiscoveredDeviceCalcChatComparator : Comparator<MainActivity.DiscoveredDevice> {
    override fun compare(a: MainActivity.DiscoveredDevice, b: MainActivity.DiscoveredDevice) =
        compareValues(b.isCalcChat, a.isCalcChat)
}
