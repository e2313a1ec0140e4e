package com.galvitor.chat.transport

/**
 * Peer address across different transports.
 */
data class PeerAddress(
    val fingerprint: String,            // E2E identity fingerprint
    val bleAddress: String? = null,     // BLE MAC or UUID
    val wifiDirectAddress: String? = null, // Wi-Fi Direct MAC
    val relayConnected: Boolean = false    // Reachable via internet bridge
) {
    companion object {
        /**
         * No BLE or Wi-Fi Direct address is set, and relayConnected is false.
         */
        fun fromFingerprint(fingerprint: String) = PeerAddress(fingerprint)
    }
}
