package com.galvitor.chat.transport

import android.content.Context
import android.util.Log
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.merge

/**
 * Manages multiple mesh transports and provides unified access to peers and connections.
 * Routes messages through the best available transport.
 */
class TransportManager(
    private val context: Context,
    private val transports: MutableList<MeshTransport> = mutableListOf()
) {
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var isRunning = false

    // Active connections indexed by peer fingerprint
    private val connections = ConcurrentHashMap<String, MeshConnection>()
    
    // Transport event flows
    private val _events = MutableSharedFlow<TransportEvent>(
        replay = 0,
        extraBufferCapacity = 64
    )
    val events: Flow<TransportEvent> = _events.asSharedFlow()

    // Transport health tracking
    private val transportHealth = mutableMapOf<TransportType, TransportHealth>()
    
    // Configuration
    companion object {
        private const val TAG = "TransportManager"
        private const val HEALTH_CHECK_INTERVAL_MS = 30000L // 30 seconds
    }

    /**
     * Add a transport to the manager.
     */
    fun addTransport(transport: MeshTransport) {
        transports.add(transport)
        // Health is keyed by type, so a second transport of the same type replaces the first one's
        // record.
        transportHealth[transport.type] = TransportHealth(transport.type)
    }

    /**
     * Get the best transport for a peer.
     * Returns the transport with highest priority that can reach this peer.
     */
    fun getBestTransport(peer: PeerAddress): MeshTransport? {
        // The lowest priority value wins. Returns null when no transport is both available and
        // able to reach the peer.
        return transports
            .filter { it.isAvailable() }
            .filter { it.canReach(peer) }
            .minByOrNull { it.type.priority }
    }

    /**
     * Get connection by peer fingerprint.
     */
    fun getConnection(fingerprint: String): MeshConnection? {
        return connections[fingerprint]
    }

    /**
     * Get all active connections across all transports.
     */
    fun getAllConnections(): List<MeshConnection> {
        // Returns a copy, so later map changes do not show in the returned list.
        return connections.values.toList()
    }

    /**
     * Send data to a peer using the best available transport.
     */
    suspend fun send(peer: PeerAddress, data: ByteArray): Boolean {
        // Try existing connection first
        connections[peer.fingerprint]?.let { conn ->
            if (conn.isConnected && conn.send(data)) {
                return true
            }
        }

        // Try each reachable transport in priority order until one delivers
        for (transport in transports.sortedBy { it.type.priority }) {
            if (transport.isAvailable() && transport.canReach(peer)) {
                // The new connection is stored before the send, so a failed send still leaves it
                // registered, and the next reachable transport's connection replaces it.
                val connection = transport.connect(peer)
                if (connection != null) {
                    connections[peer.fingerprint] = connection
                    if (connection.send(data)) {
                        return true
                    }
                }
            }
        }

        return false
    }

    /**
     * Get all discovered peers from all transports.
     */
    fun allPeers(): Flow<DiscoveredPeer> {
        // reduce throws on an empty list, so the no-transport case needs its own return.
        if (transports.isEmpty()) {
            return emptyFlow()
        }
        
        // Pairwise reduce merges every discovery flow. distinctUntilChangedBy drops only
        // back-to-back repeats of a fingerprint, so a peer can reappear after another peer is
        // emitted.
        return transports
            .map { it.discoverPeers() }
            .reduce { acc, flow -> merge(acc, flow) }
            .distinctUntilChangedBy { it.fingerprint }
    }

    /**
     * Get all incoming connections from all transports.
     */
    fun allConnections(): Flow<MeshConnection> {
        if (transports.isEmpty()) {
            return emptyFlow()
        }
        
        return transports
            .map { it.incomingConnections() }
            .reduce { acc, flow -> merge(acc, flow) }
    }

    /**
     * Start all transports.
     */
    suspend fun start() {
        // A repeated start is ignored until stop resets the flag.
        if (isRunning) return
        isRunning = true
        
        Log.d(TAG, "Starting TransportManager with ${transports.size} transports")
        
        // Start each transport
        for (transport in transports) {
            try {
                transport.start()
                transportHealth[transport.type]?.markAvailable()
                _events.emit(TransportEvent.TransportAvailable(transport.type))
            } catch (e: Exception) {
                Log.e(TAG, "Failed to start ${transport.type}", e)
                transportHealth[transport.type]?.markUnavailable(e.message)
                _events.emit(TransportEvent.TransportUnavailable(transport.type, e.message))
            }
        }
        
        // Start health monitoring
        startHealthMonitoring()

        // Collect events from BLE transports
        (transports.filterIsInstance<BLETransport>()).forEach { ble ->
            scope.launch {
                // Only BLE transport events pass through handleTransportEvent and update the
                // connection map.
                ble.events.collect { event ->
                    handleTransportEvent(event)
                }
            }
        }

        // Collect all incoming connections across transports
        scope.launch {
            allConnections().collect { conn ->
                connections[conn.peer.fingerprint] = conn
                _events.emit(TransportEvent.Connected(conn))
            }
        }
    }

    /**
     * Stop all transports.
     */
    suspend fun stop() {
        if (!isRunning) return
        isRunning = false
        
        Log.d(TAG, "Stopping TransportManager")
        
        // cancelChildren stops the collectors and the health loop but leaves the scope usable, so
        // start can launch into it again.
        scope.coroutineContext.cancelChildren()
        
        for (transport in transports) {
            try {
                transport.stop()
            } catch (e: Exception) {
                Log.e(TAG, "Error stopping ${transport.type}", e)
            }
        }
        
        // Entries are dropped without emitting Disconnected events.
        connections.clear()
    }

    /**
     * Handle transport events and update connection state.
     */
    private fun handleTransportEvent(event: TransportEvent) {
        when (event) {
            is TransportEvent.Connected -> {
                connections[event.connection.peer.fingerprint] = event.connection
            }
            is TransportEvent.Disconnected -> {
                connections.remove(event.peer.fingerprint)
            }
            else -> {}
        }
        // tryEmit does not suspend. With replay 0 the event is lost when nobody collects, or when
        // the 64-slot buffer is full behind a slow collector.
        _events.tryEmit(event)
    }

    /**
     * Start health monitoring for transports.
     */
    private fun startHealthMonitoring() {
        scope.launch {
            while (isRunning) {
                // The delay comes first, so the first health check runs 30 seconds after start.
                // The loop also ends through cancellation, not only through isRunning.
                delay(HEALTH_CHECK_INTERVAL_MS)
                checkTransportHealth()
            }
        }
    }

    /**
     * Check health of all transports.
     */
    private suspend fun checkTransportHealth() {
        for (transport in transports) {
            val health = transportHealth[transport.type] ?: continue
            
            // Events fire only on a change between the recorded state and the transport's current
            // one.
            val wasAvailable = health.isAvailable
            val nowAvailable = transport.isAvailable()
            
            if (wasAvailable && !nowAvailable) {
                health.markUnavailable("Transport became unavailable")
                _events.emit(TransportEvent.TransportUnavailable(transport.type))
            } else if (!wasAvailable && nowAvailable) {
                health.markAvailable()
                _events.emit(TransportEvent.TransportAvailable(transport.type))
            }
        }
        
        // Clean up stale connections
        val stale = connections.filter { (_, conn) -> !conn.isConnected }
        // filter copies the stale entries into a new map, so removing from connections inside this
        // loop never mutates the map being iterated.
        for ((fingerprint, conn) in stale) {
            connections.remove(fingerprint)
            _events.emit(TransportEvent.Disconnected(conn.peer))
        }
    }

    /**
     * Get transport health status.
     */
    fun getTransportHealth(type: TransportType): TransportHealth? {
        return transportHealth[type]
    }

    /**
     * Check if any transport is available.
     */
    fun hasAnyTransport(): Boolean {
        return transports.any { it.isAvailable() }
    }
}
