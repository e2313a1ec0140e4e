package com.galvitor.chat.dtn

/**
 * Lifetime mule statistics
 */
data class MuleLifetimeStats(
    val totalRuns: Int = 0,
    val totalMessagesDelivered: Int = 0,
    val totalMessagesReceived: Int = 0,
    val totalZonesCovered: Int = 0,
    val uniqueZonesCovered: List<String> = emptyList(),
    val totalRunTimeMinutes: Int = 0
) {
    /**
     * Mule score weighted by deliveries, zones covered and runs (higher is better)
     */
    val muleScore: Int
        get() = (totalMessagesDelivered * 10) + (totalZonesCovered * 5) + totalRuns
}
