package com.galvitor.chat.transport

import kotlinx.coroutines.flow.Flow

/**
 * Mesh transport layer abstraction.
 */
interface MeshTransport {
    /**
     * Transport type identifier.
     */
    val type: TransportType
    
    /**
     * Is this transport available on the current device?
     */
    fun isAvailable(): Boolean
    
    /**
     * Estimated range in meters.
     */
    val estimatedRange: Int
    
    /**
     * Maximum Transmission Unit for this transport.
     */
    val maxMTU: Int
    
    /**
     * Estimated bandwidth in bytes/second.
     */
    val estimatedBandwidth: Int
    
    /**
     * Initialize the transport.
     */
    suspend fun start()
    
    /**
     * Stop the transport and release resources.
     */
    suspend fun stop()
    
    /**
     * Start discovering nearby peers.
     * Returns a Flow of discovered peers.
     */
    fun discoverPeers(): Flow<DiscoveredPeer>
    
    /**
     * Connect to a specific peer.
     */
    suspend fun connect(peer: PeerAddress): MeshConnection?
    
    /**
     * Listen for incoming connections.
     * Returns a Flow of connections.
     */
    fun incomingConnections(): Flow<MeshConnection>
    
    /**
     * Broadcast data to all connected peers.
     */
    suspend fun broadcast(data: ByteArray)
    
    /**
     * Check if transport can reach a specific peer address.
     */
    fun canReach(peer: PeerAddress): Boolean
}
