/*
 * Orders discovered devices by rssi descending, putting the highest value first.
 */
package com.galvitor.chat

class DiscoveredDeviceRssiComparator : Comparator<MainActivity.DiscoveredDevice> {
    override fun compare(a: MainActivity.DiscoveredDevice, b: MainActivity.DiscoveredDevice) =
        compareValues(b.rssi, a.rssi)
}
