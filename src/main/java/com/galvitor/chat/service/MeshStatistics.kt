package com.galvitor.chat.service

import com.galvitor.chat.dtn.ExchangeStatistics

/**
 * Statistics about mesh network state.
 */
data class MeshStatistics(
    val connectedPeers: Int,
    val carryingMessages: Int,
    val relayConnected: Boolean,
    val exchangeStats: ExchangeStatistics?
)
