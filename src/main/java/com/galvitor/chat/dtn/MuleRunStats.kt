/*
 * Holds one mule run's start time, target zones and delivery counts.
 */
package com.galvitor.chat.dtn

/**
 * Stats from current or completed mule run
 */
data class MuleRunStats(
    val startTime: Long = 0L,
    val destinationZones: List<String> = emptyList(),
    val messagesDelivered: Int = 0,
    val messagesReceived: Int = 0,
    val zonesDeliveredTo: List<String> = emptyList()
) {
    /**
     * Recomputed from the clock on each read and truncated, so 150000 ms elapsed gives 2, and an
     * unset startTime gives 0.
     */
    val durationMinutes: Int
        get() = if (startTime > 0) ((System.currentTimeMillis() - startTime) / 60000).toInt() else 0
}
