package com.galvitor.chat.transport

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Base64
import android.util.Log

import com.galvitor.chat.relay.RelayClient
import com.galvitor.chat.relay.ServerMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * WebSocket transport using relay server for cross-network communication.
 */
class WebSocketTransport(
    private val context: Context,
    private val getFingerprint: () -> String,
    private val signMessage: (String) -> String,
    /** The device's one relay connection, shared with the Messenger. */
    private val relayClient: RelayClient = RelayClient(getFingerprint, signMessage)
) : MeshTransport {

    companion object {
        private const val TAG = "WebSocketTransport"
    }

    /**
     * SupervisorJob keeps a failing connect job from cancelling the relay message collector in the
     * same scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private var relayUrl: String? = null
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    // Track virtual connections per peer
    private val virtualPeers = mutableMapOf<String, DiscoveredPeer>() // fingerprint -> peer info
    private val virtualConnections = mutableMapOf<String, WebSocketConnection>() // fingerprint -> connection

    /**
     * With no collector or a full buffer, tryEmit returns false and the item is dropped silently.
     * These flows never suspend the caller.
     */
    private val _discoveredPeers = MutableSharedFlow<DiscoveredPeer>(extraBufferCapacity = 64)
    private val _incomingConnections = MutableSharedFlow<MeshConnection>(extraBufferCapacity = 16)
    private val _events = MutableSharedFlow<TransportEvent>(extraBufferCapacity = 64)

    override val type = TransportType.WEBSOCKET
    override val maxMTU = 1_000_000 // 1MB
    override val estimatedBandwidth = 1_000_000 // 1MB/s
    override val estimatedRange = Int.MAX_VALUE // Global reach via relay

    override fun isAvailable(): Boolean {
        // Both a network with the INTERNET capability and a configured relay URL are required.
        return hasNetworkConnectivity() && relayUrl != null
    }

    override fun discoverPeers(): Flow<DiscoveredPeer> = _discoveredPeers.asSharedFlow()

    override fun incomingConnections(): Flow<MeshConnection> = _incomingConnections.asSharedFlow()

    val events: Flow<TransportEvent> = _events.asSharedFlow()

    private var _isRunning = false
    private var relayCollector: Job? = null

    override suspend fun start() {
        if (_isRunning) return
        _isRunning = true

        Log.d(TAG, "WebSocket transport starting")
        startNetworkMonitoring()

        // Connect to relay if we have a URL and network
        if (relayUrl != null && hasNetworkConnectivity()) {
            connectToRelay()
        }

        // Start listening for relay messages; stop() cancels it, so one start gives one collector
        relayCollector = scope.launch {
            relayClient.incomingMessages.collect { msg ->
                handleRelayMessage(msg)
            }
        }

        // This is emitted even when no relay URL is set or the connect attempt failed.
        _events.tryEmit(TransportEvent.TransportAvailable(TransportType.WEBSOCKET))
    }

    override suspend fun stop() {
        if (!_isRunning) return
        _isRunning = false

        Log.d(TAG, "WebSocket transport stopping")
        stopNetworkMonitoring()

        relayClient.disconnect()
        relayCollector?.cancel()
        virtualPeers.clear()
        virtualConnections.clear()

        _events.tryEmit(TransportEvent.TransportUnavailable(TransportType.WEBSOCKET))
    }

    /**
     * Set the relay server URL.
     */
    fun setRelayUrl(url: String?) {
        relayUrl = url
        if (_isRunning && url != null) {
            scope.launch { connectToRelay() }
        } else if (url == null) {
            relayClient.disconnect()
        }
    }

    private suspend fun connectToRelay() {
        // relayUrl is read when the job runs, not when it was launched. If it was cleared in
        // between, nothing happens.
        val url = relayUrl ?: return
        try {
            relayClient.connect(url)
        } catch (e: Exception) {
            // Failures are only logged. A later attempt comes only from setRelayUrl or the next
            // onAvailable callback.
            Log.e(TAG, "Failed to connect to relay", e)
        }
    }

    private fun handleRelayMessage(msg: ServerMessage) {
        when (msg) {
            is ServerMessage.PeerJoined -> {
                // A peer joined one of our rooms - mark as discovered (virtual peer)
                val peer = DiscoveredPeer(
                    address = PeerAddress(
                        fingerprint = msg.fingerprint,
                        relayConnected = true
                    ),
                    transport = TransportType.WEBSOCKET,
                    nickname = msg.fingerprint.take(8)
                )
                // Keyed by fingerprint, so a repeated join replaces the earlier entry. take(8)
                // yields the whole fingerprint if it is shorter than eight characters.
                virtualPeers[msg.fingerprint] = peer
                _discoveredPeers.tryEmit(peer)
                _events.tryEmit(TransportEvent.PeerDiscovered(peer))
            }

            is ServerMessage.PeerLeft -> {
                virtualPeers.remove(msg.fingerprint)
                // Dropping the entry means the next message from this fingerprint builds a fresh
                // connection and announces it again.
                virtualConnections.remove(msg.fingerprint)?.markDisconnected()
                _events.tryEmit(TransportEvent.PeerLost(PeerAddress(msg.fingerprint, relayConnected = true)))
            }

            is ServerMessage.RoomMsg -> onRelayData(msg.from, msg.payload)

            is ServerMessage.Dm -> onRelayData(msg.from, msg.payload)

            is ServerMessage.OfflineMsgs -> {
                // Each offline message is decoded on its own, so one bad payload does not stop
                // the rest of the batch.
                for (offlineMsg in msg.messages) onRelayData(offlineMsg.from, offlineMsg.payload)
            }

            is ServerMessage.Error -> {
                Log.e(TAG, "Relay error: ${msg.message}")
            }

            else -> { /* Other messages are ignored */ }
        }
    }

    /**
     * Exchange frames go to the sender's connection. Messenger packets (JSON) are left out: the
     * Messenger reads them from the same RelayClient, and the exchange would take them for its own.
     */
    private fun onRelayData(from: String, payload: String) {
        try {
            // Base64.decode throws IllegalArgumentException on malformed input; the message is
            // then logged and dropped.
            val data = Base64.decode(payload, Base64.NO_WRAP)
            if (data.firstOrNull() == '{'.code.toByte()) return
            getOrCreateConnection(from).onDataReceived(data)
            _events.tryEmit(TransportEvent.MessageReceived(PeerAddress(from, relayConnected = true), data, TransportType.WEBSOCKET))
        } catch (e: Exception) {
            Log.e(TAG, "Failed to decode relay payload", e)
        }
    }

    /**
     * The incoming-connection and Connected events fire only when the entry is first created.
     * Later messages from the same fingerprint reuse it without re-emitting.
     */
    private fun getOrCreateConnection(fingerprint: String): WebSocketConnection {
        // A closed connection (an exchange ended) is replaced, so later data is not dropped
        return virtualConnections[fingerprint]?.takeIf { it.isConnected } ?: run {
            val peer = PeerAddress(fingerprint, relayConnected = true)
            WebSocketConnection(peer, relayClient).also {
                virtualConnections[fingerprint] = it
                _incomingConnections.tryEmit(it)
                _events.tryEmit(TransportEvent.Connected(it))
            }
        }
    }

    override suspend fun connect(peer: PeerAddress): MeshConnection? {
        if (!relayClient.isReady()) return null
        // Unlike getOrCreateConnection, this emits no incoming-connection or Connected event. An
        // existing entry is returned as is.
        return virtualConnections[peer.fingerprint]?.takeIf { it.isConnected }
            ?: WebSocketConnection(peer, relayClient).also { virtualConnections[peer.fingerprint] = it }
    }

    override suspend fun broadcast(data: ByteArray) {
        // Broadcast is a no-op for the relay transport
    }

    override fun canReach(peer: PeerAddress): Boolean {
        // We can reach peers through relay if we're connected
        return peer.relayConnected || relayClient.isReady()
    }

    /**
     * Join a room.
     */
    suspend fun joinRoom(roomHash: String) {
        relayClient.joinRoom(roomHash)
    }

    /**
     * Leave a room.
     */
    suspend fun leaveRoom(roomHash: String) {
        relayClient.leaveRoom(roomHash)
    }

    /**
     * Send a message to a room.
     */
    suspend fun sendRoomMessage(roomHash: String, payload: ByteArray) {
        relayClient.sendRoomMessage(roomHash, payload)
    }

    /**
     * Send a direct message.
     */
    suspend fun sendDirectMessage(to: String, payload: ByteArray) {
        relayClient.sendDirectMessage(to, payload)
    }

    /**
     * Check if connected to relay.
     */
    fun isRelayConnected(): Boolean = relayClient.isReady()

    private fun startNetworkMonitoring() {
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                Log.d(TAG, "Network available")
                // Reconnect to relay when network becomes available
                if (_isRunning && relayUrl != null) {
                    scope.launch { connectToRelay() }
                }
            }

            override fun onLost(network: Network) {
                Log.d(TAG, "Network lost")
            }
        }
        // The platform may call onAvailable right after registration for a network that is already
        // up, as well as later.
        connectivityManager.registerNetworkCallback(request, networkCallback!!)
    }

    private fun stopNetworkMonitoring() {
        networkCallback?.let { callback ->
            try {
                // Unregistering a callback that is not registered throws IllegalArgumentException,
                // which is swallowed here.
                connectivityManager.unregisterNetworkCallback(callback)
            } catch (e: Exception) {
                // Ignore
            }
        }
        // Cleared so the next start() registers a new callback.
        networkCallback = null
    }

    private fun hasNetworkConnectivity(): Boolean {
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        // This checks only the active network for the INTERNET capability, not VALIDATED, so a
        // network without working access still counts.
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
