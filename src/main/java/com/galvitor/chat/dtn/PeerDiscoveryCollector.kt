package com.galvitor.chat.dtn

import com.galvitor.chat.transport.DiscoveredPeer
import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector that routes discovered peers to the EncounterExchangeService.
 */
internal class PeerDiscoveryCollector(
    private val service: EncounterExchangeService,
) : FlowCollector<DiscoveredPeer> {
    override suspend fun emit(value: DiscoveredPeer) {
        // This call is awaited inline, so the next peer is not emitted until it returns.
        service.onPeerDiscovered(value)
    }
}
