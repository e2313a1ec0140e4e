/*
 * Closed set of zone transition events, each with a zone and time; Exited also carries
 * durationMinutes.
 */
package com.galvitor.chat.routing

import com.galvitor.chat.zone.ZoneHierarchy

sealed class ZoneChangeEvent {
    data class Entered(val zone: ZoneHierarchy, val time: Long) : ZoneChangeEvent()
    data class Exited(val zone: ZoneHierarchy, val time: Long, val durationMinutes: Int) : ZoneChangeEvent()
}
