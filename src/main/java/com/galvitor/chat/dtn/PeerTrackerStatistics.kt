/*
 * Holds totals summed over peer records and derives the share of exchanges that succeeded.
 */
package com.galvitor.chat.dtn

data class PeerTrackerStatistics(
    val totalPeersEncountered: Int,
    val totalExchanges: Int,
    val successfulExchanges: Int,
    val failedExchanges: Int,
    val blacklistedPeers: Int,
    val totalMessagesReceived: Int,
    val totalMessagesSent: Int
) {
    val successRate: Float
        get() = if (totalExchanges > 0) {
            // Example: 3 successes out of 4 exchanges give 0.75; no exchanges give 1.0.
            successfulExchanges.toFloat() / totalExchanges
        } else {
            1.0f
        }
}
