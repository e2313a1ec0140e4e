/*
 * Holds mutable per-peer exchange counters, error details and exchange timestamps keyed by
 * fingerprint, and recomputes a success ratio from the counts on each read.
 */
package com.galvitor.chat.dtn

/**
 * Tracks exchange statistics per peer.
 */
data class PeerEncounterRecord(
    val fingerprint: String,
    var lastExchangeTime: Long = 0L,
    var successfulExchanges: Int = 0,
    var failedExchanges: Int = 0,
    var consecutiveErrors: Int = 0,
    var totalMessagesReceived: Int = 0,
    var totalMessagesSent: Int = 0,
    var blacklistCount: Int = 0,
    var blacklistReason: String? = null,
    var lastErrorReason: String? = null,
    var lastErrorTime: Long = 0L,
    // Timestamps of exchanges with this peer
    val exchangeTimes: MutableList<Long> = mutableListOf()
) {
    val successRate: Float
        get() {
            val total = successfulExchanges + failedExchanges
            // With no recorded exchanges the rate is 1.0, so a new peer counts as fully
            // successful; 3 successes and 1 failure give 0.75.
            return if (total > 0) successfulExchanges.toFloat() / total else 1.0f
        }
}
