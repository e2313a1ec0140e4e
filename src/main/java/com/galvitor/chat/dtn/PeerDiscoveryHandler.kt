package com.galvitor.chat.dtn

import android.util.Log

import com.galvitor.chat.transport.DiscoveredPeer

import kotlinx.coroutines.CoroutineScope

private const val TAG = "EncounterExchange"

internal class PeerDiscoveryHandler(
    private val peer: DiscoveredPeer,
    private val service: EncounterExchangeService
) : suspend (CoroutineScope) -> Unit {
    /**
     * Checks run blacklist, rate limit, then concurrency; the first failing check returns without
     * starting an exchange.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Over the relay both sides discover each other at once and share one channel per peer:
        // the lower fingerprint starts the exchange, the other answers it
        if (peer.address.relayConnected && peer.fingerprint < service.repository.getMyFingerprint()) return
        // Check blacklist
        if (service.isBlacklisted(peer.fingerprint)) {
            Log.d(TAG, "Peer ${peer.fingerprint} is blacklisted, skipping")
            return
        }

        // Rate limit: skip peers that were exchanged with recently
        if (!service.shouldExchangeWithPeer(peer.fingerprint)) {
            Log.d(TAG, "Rate limited: recently exchanged with ${peer.fingerprint}")
            return
        }

        // Limit concurrent exchanges (3 parallel max)
        if (service.activeExchanges.size >= 3) {
            Log.d(TAG, "Max concurrent exchanges reached, queueing ${peer.fingerprint}")
            return
        }

        // Reached only when all three checks have passed.
        service.initiateExchange(peer)
    }
}
