/*
 * Wraps a DiscoveredPeer flow so that each collection passes on only peers whose fingerprint
 * equals the given one, dropping all other emissions and keeping upstream order.
 */
package com.galvitor.chat.messenger

class PeerFingerprintFilter(
    private val upstream: kotlinx.coroutines.flow.Flow<com.galvitor.chat.transport.DiscoveredPeer>,
    private val fingerprint: String,
) : kotlinx.coroutines.flow.Flow<com.galvitor.chat.transport.DiscoveredPeer> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<com.galvitor.chat.transport.DiscoveredPeer>) {
        upstream.collect { if (it.fingerprint == fingerprint) collector.emit(it) }
    }
}
