package com.galvitor.chat.transport

/**
 * Discovered peer on mesh network.
 */
data class DiscoveredPeer(
    val address: PeerAddress,
    val transport: TransportType,
    val rssi: Int? = null,              // For BLE
    val nickname: String? = null,
    val lastSeen: Long = System.currentTimeMillis()
) {
    /**
     * Same value as address.fingerprint, for whichever transport found the peer.
     */
    val fingerprint: String get() = address.fingerprint
}
