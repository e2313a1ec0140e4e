package com.galvitor.chat.transport

import kotlinx.coroutines.flow.Flow

/**
 * Connection to a mesh peer.
 */
interface MeshConnection {
    /**
     * Peer this connection is to.
     */
    val peer: PeerAddress
    
    /**
     * Which transport is being used.
     */
    val transport: TransportType
    
    /**
     * Is the connection still active?
     */
    val isConnected: Boolean
    
    /**
     * Connection quality metrics.
     */
    val connectionQuality: ConnectionQuality
    
    /**
     * Send data to peer.
     * 
     * @param data Data to send
     * @return true if data was accepted for transmission
     */
    suspend fun send(data: ByteArray): Boolean
    
    /**
     * Receive data stream from peer.
     */
    fun receive(): Flow<ByteArray>
    
    /**
     * Close the connection.
     */
    suspend fun close()
    
    /**
     * Update connection quality.
     */
    fun updateQuality(quality: ConnectionQuality)
}
