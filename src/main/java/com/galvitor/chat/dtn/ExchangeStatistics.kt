/*
 * Immutable snapshot of exchange counters, with the success rate derived from them.
 */
package com.galvitor.chat.dtn

/**
 * Statistics for exchange operations.
 */
data class ExchangeStatistics(
    val totalExchanges: Int,
    val successfulExchanges: Int,
    val messagesReceived: Int,
    val messagesSent: Int,
    val activeExchanges: Int,
    val blacklistedPeers: Int,
    val storedMessages: Int,
    val pendingConfirmations: Int
) {
    /**
     * With zero exchanges the rate is 1.0, which avoids dividing by zero; for example, 3
     * successful out of 4 gives 0.75.
     */
    val successRate: Float
        get() = if (totalExchanges > 0) {
            successfulExchanges.toFloat() / totalExchanges
        } else 1.0f
}
