/*
 * Defines the closed set of events a transport layer reports: peer discovery and loss, connection
 * and disconnection, received payloads, quality changes, and a whole transport becoming available
 * or unavailable. Because the hierarchy is sealed, a `when` over these events can be exhaustive.
 */
package com.galvitor.chat.transport

/**
 * Transport events
 */
sealed class TransportEvent {
    data class PeerDiscovered(val peer: DiscoveredPeer) : TransportEvent()
    data class PeerLost(val peer: PeerAddress) : TransportEvent()
    data class Connected(val connection: MeshConnection) : TransportEvent()
    /**
     * The reason defaults to null when none is supplied.
     */
    data class Disconnected(val peer: PeerAddress, val reason: String? = null) : TransportEvent()
    data class MessageReceived(
        val from: PeerAddress,
        val data: ByteArray,
        val transport: TransportType
    ) : TransportEvent() {
        /**
         * Generated data-class equality would compare the ByteArray by reference, so equals
         * compares payload bytes with contentEquals.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false
            other as MessageReceived
            return from == other.from && data.contentEquals(other.data) && 
                   transport == other.transport
        }
        
        /**
         * Uses contentHashCode on the payload, so two events with equal bytes hash alike, matching
         * equals; fields are folded in with the usual multiplier 31.
         */
        override fun hashCode(): Int {
            var result = from.hashCode()
            result = 31 * result + data.contentHashCode()
            result = 31 * result + transport.hashCode()
            return result
        }
    }
    data class QualityChanged(
        val peer: PeerAddress,
        val quality: ConnectionQuality
    ) : TransportEvent()
    data class TransportAvailable(val type: TransportType) : TransportEvent()
    data class TransportUnavailable(val type: TransportType, val reason: String? = null) : TransportEvent()
}
