/*
 * Adapts a relay client to MeshConnection for one peer. Outgoing bytes are sent as direct messages
 * addressed by the peer's fingerprint. Incoming bytes are pushed in from outside through
 * onDataReceived into a buffered channel, which receive exposes as a flow. The connection counts
 * as up only while a local flag is set and the relay client is ready.
 */
package com.galvitor.chat.transport

import com.galvitor.chat.relay.RelayClient
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * WebSocket relay connection wrapping the RelayClient.
 */
class WebSocketConnection(
    override val peer: PeerAddress,
    private val relayClient: RelayClient
) : MeshConnection {
    override val transport: TransportType = TransportType.WEBSOCKET
    /**
     * Starts true and nothing here sets it back, so after close or markDisconnected the connection
     * stays down.
     */
    private var _isConnected = true
    override val isConnected: Boolean get() = _isConnected && relayClient.isReady()

    /**
     * Fixed starting estimates that stay in place until updateQuality replaces them.
     */
    private var _quality = ConnectionQuality(
        rssi = 0,
        latencyMs = 100,
        bandwidthBps = 100_000, // Estimate: 100KB/s
        reliability = 0.95f
    )
    override val connectionQuality: ConnectionQuality get() = _quality

    // Channel for received messages
    private val receiveChannel = Channel<ByteArray>(Channel.BUFFERED)

    override suspend fun send(data: ByteArray): Boolean {
        // If the relay client is not ready, send returns false without attempting the relay call.
        if (!isConnected) return false

        return try {
            // Use relay client's direct message sending
            relayClient.sendDirectMessage(peer.fingerprint, data)
            true
        } catch (e: Exception) {
            // Any exception from the relay is swallowed and reported only as false.
            false
        }
    }

    override fun receive(): Flow<ByteArray> = receiveChannel.receiveAsFlow()

    /**
     * Called when data is received from this peer
     */
    fun onDataReceived(data: ByteArray) {
        // trySend never suspends: if the buffer is full or the channel is closed, the data is
        // silently dropped.
        receiveChannel.trySend(data)
    }

    override suspend fun close() {
        _isConnected = false
        // Closing the channel ends receive flows once their already-buffered messages are drained.
        receiveChannel.close()
    }

    override fun updateQuality(quality: ConnectionQuality) {
        _quality = quality
    }

    /**
     * Mark connection as disconnected
     */
    fun markDisconnected() {
        // Unlike close, the channel stays open, so buffered and later data can still be received.
        _isConnected = false
    }
}
