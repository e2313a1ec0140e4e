package com.galvitor.chat.dtn

import android.util.Log
import com.galvitor.chat.crypto.Ed25519
import com.galvitor.chat.data.ChatRepository
import com.galvitor.chat.data.entities.Contact
import com.galvitor.chat.security.SecureStorage
import com.galvitor.chat.routing.RoutingProfile
import com.galvitor.chat.transport.DiscoveredPeer
import com.galvitor.chat.transport.MeshConnection
import com.galvitor.chat.transport.TransportManager
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.job
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Encounter Exchange Service for DTN
 *
 * Orchestrates exchanges with nearby peers to swap DTN messages, manifests
 * and delivery confirmations through the TransportManager.
 *
 * Architecture:
 * - Monitors TransportManager for discovered peers and incoming connections
 * - Initiates exchanges with discovered peers (as initiator)
 * - Responds to incoming connection requests (as responder)
 * - Uses ManifestFilter to minimize unnecessary message transfers
 *
 * Exchange Protocol:
 * - HELLO: Exchange peer information (fingerprint, zones, PreKeyBundle)
 * - MANIFEST: Exchange pending message headers
 * - MESSAGE: Transfer selected full messages
 * - DELIVERY: Exchange delivery confirmations
 */
class EncounterExchangeService(
    private val transportManager: TransportManager,
    private val messageStore: MessageStore,
    private val profile: RoutingProfile,
    private val deliveryTracker: DeliveryTracker,
    internal val repository: ChatRepository,
    private val peerTracker: PeerTracker
) {
    companion object {
        private const val TAG = "EncounterExchange"

        // Timeout for complete exchange
        private val EXCHANGE_TIMEOUT_MS = 30_000L // 30 seconds

        // Timeout for receiving expected messages
        private val RECEIVE_TIMEOUT_MS = 10_000L // 10 seconds

        // Maximum concurrent exchanges
        private const val MAX_CONCURRENT_EXCHANGES = 3

        // Minimum time between exchanges with same peer.
        private const val RATE_LIMIT_MS = 300_000L // 5 minutes
    }

    // Coroutine management
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var isRunning = false

    // Components
    private val manifestFilter = ManifestFilter(profile, messageStore)

    // Exchange tracking
    private val lastExchangeTime = ConcurrentHashMap<String, Long>() // peer fingerprint -> last exchange time
    internal val activeExchanges = ConcurrentHashMap<String, Job>() // peer fingerprint -> exchange job
    private val exchangeMutex = Mutex()

    // Blacklist for peers that consistently fail
    private val blacklist = ConcurrentHashMap<String, Long>() // fingerprint -> time blacklisted
    private val BLACKLIST_DURATION_MS = 30 * 60 * 1000L // 30 minutes

    /** Takes HELLOs with key bundles instead of saving them here (the chat screen sets it). */
    @Volatile
    internal var onHello: (suspend (ExchangeMessage.Hello, String) -> Unit)? = null

    /** While a mule run is active, its destinations are asked for too and its counts kept (the service sets it). */
    internal var muleMode: MuleMode? = null
        set(value) { field = value; manifestFilter.muleMode = value }

    // Event flow
    private val _events = MutableSharedFlow<ExchangeEvent>(replay = 0, extraBufferCapacity = 64)
    val events: SharedFlow<ExchangeEvent> = _events.asSharedFlow()

    // Statistics
    private var totalExchanges = 0
    private var successfulExchanges = 0
    private var messagesReceived = 0
    private var messagesSent = 0

    /**
     * Start the exchange service
     * Begins monitoring for peers and serving incoming connections
     */
    fun start() {
        if (isRunning) return
        isRunning = true

        Log.d(TAG, "Starting EncounterExchangeService")

        // Monitor discovered peers
        scope.launch {
            transportManager.allPeers().collect(PeerDiscoveryCollector(this@EncounterExchangeService))
        }

        // Monitor incoming connections
        scope.launch {
            transportManager.allConnections().collect(ConnectionCollector(this@EncounterExchangeService))
        }

        // Periodic cleanup
        scope.launch {
            while (isRunning) {
                delay(60_000) // Every minute
                cleanupBlacklist()
                cleanupRateLimits()
                peerTracker.cleanup()
                messageStore.cleanupExpired()
            }
        }
    }

    /**
     * Stop the exchange service
     */
    fun stop() {
        if (!isRunning) return
        isRunning = false

        Log.d(TAG, "Stopping EncounterExchangeService")

        // Cancel all active exchanges
        activeExchanges.values.forEach { it.cancel() }
        activeExchanges.clear()

        // Cancel all coroutines running in the scope
        scope.coroutineContext.cancelChildren()
    }

    /**
     * Handle newly discovered peer
     */
    fun onPeerDiscovered(peer: DiscoveredPeer) {
        if (!isRunning) return

        // Blacklist, rate limit and the concurrency cap decide whether to initiate
        scope.launch(block = PeerDiscoveryHandler(peer, this))
    }

    /**
     * Handle incoming connection (we are responder)
     */
    internal suspend fun handleIncomingConnection(conn: MeshConnection) {
        val fingerprint = conn.peer.fingerprint

        if (isBlacklisted(fingerprint)) {
            conn.close()
            return
        }

        // Check rate limit
        if (!shouldExchangeWithPeer(fingerprint)) {
            conn.close()
            return
        }

        // Perform exchange as responder
        scope.launch {
            try {
                withTimeout(EXCHANGE_TIMEOUT_MS) { performExchangeAsResponder(conn) }
            } catch (e: Exception) {
                // stop() cancelling the exchange is no failure of the peer; a timeout is
                if (e is CancellationException && e !is TimeoutCancellationException) throw e
                Log.e(TAG, "Exchange failed with ${fingerprint}", e)
                handleExchangeError(fingerprint, e)
            } finally {
                conn.close()
            }
        }
    }

    /**
     * Initiate exchange with discovered peer (we are initiator)
     */
    internal fun initiateExchange(peer: DiscoveredPeer) {
        val fingerprint = peer.fingerprint

        // Cancel any existing exchange
        val previous = activeExchanges[fingerprint]
        previous?.cancel()

        val job = scope.launch {
            try {
                // It closes its connection as it ends; connecting before that could get it back
                previous?.join()
                _events.emit(ExchangeEvent.ExchangeStarted(fingerprint))
                totalExchanges++

                // Try to establish connection
                val transport = transportManager.getBestTransport(peer.address)
                val conn = transport?.connect(peer.address)

                if (conn == null) {
                    Log.w(TAG, "Could not connect to $fingerprint")
                    _events.emit(ExchangeEvent.ExchangeFailed(fingerprint, "Connection failed"))
                    return@launch
                }

                try {
                    // Perform exchange with timeout
                    val before = messagesReceived to messagesSent
                    withTimeout(EXCHANGE_TIMEOUT_MS, InitiateExchangeJob(this@EncounterExchangeService, conn))
                    recordSuccessfulExchange(fingerprint, messagesReceived - before.first, messagesSent - before.second)
                } finally {
                    conn.close()
                }

            } catch (e: TimeoutCancellationException) {
                Log.w(TAG, "Exchange with $fingerprint timed out")
                _events.emit(ExchangeEvent.ExchangeFailed(fingerprint, "Timeout"))
                handleExchangeError(fingerprint, e)
            } catch (e: Exception) {
                // Cancelled by a newer exchange with the peer or by stop(): no failure of the peer
                if (e is CancellationException) throw e
                Log.e(TAG, "Exchange with $fingerprint failed", e)
                _events.emit(ExchangeEvent.ExchangeFailed(fingerprint, e.message ?: "Unknown error"))
                handleExchangeError(fingerprint, e)
            } finally {
                // Only this job's entry: a newer exchange with the peer may have replaced it
                activeExchanges.remove(fingerprint, coroutineContext.job)
            }
        }

        activeExchanges[fingerprint] = job
    }

    /**
     * Perform exchange as initiator (we send first)
     */
    internal suspend fun performExchangeAsInitiator(conn: MeshConnection) {
        val peerFingerprint = conn.peer.fingerprint
        Log.d(TAG, "Starting exchange as initiator with $peerFingerprint")

        // Phase 1: Exchange HELLO
        val hello = createHelloMessage()
        conn.send(hello.serialize())
        Log.d(TAG, "Sent HELLO to $peerFingerprint")

        val peerHello = receiveMessage<ExchangeMessage.Hello>(conn)
            ?: throw ExchangeException("Did not receive HELLO from peer")
        Log.d(TAG, "Received HELLO from ${peerHello.fingerprint} with ${peerHello.reachableZones.size} zones")

        // Look up peer's PreKeyBundle for DM setup
        storePeerKeyBundle(peerHello, peerFingerprint)

        // Phase 2: Exchange MANIFEST
        // Send our manifest request (we want messages for our zones)
        val ourManifestReq = ExchangeMessage.ManifestRequest(muleMode?.getExtendedReachableZones() ?: profile.reachableZones)
        conn.send(ourManifestReq.serialize())
        Log.d(TAG, "Sent MANIFEST_REQUEST")

        // Receive their manifest response
        val manifestRes = receiveMessage<ExchangeMessage.ManifestResponse>(conn)
            ?: throw ExchangeException("Did not receive MANIFEST_RESPONSE from peer")
        Log.d(TAG, "Received manifest with ${manifestRes.available.size} messages")

        // Phase 3: Exchange MESSAGE
        // Select which messages to request
        val wantedIds = manifestFilter.selectFromPeer(manifestRes.available)

        if (wantedIds.isEmpty()) {
            // Send empty request to indicate we don't want anything
            conn.send(ExchangeMessage.MessageRequest(emptyList()).serialize())
        } else {
            val msgReq = ExchangeMessage.MessageRequest(wantedIds)
            conn.send(msgReq.serialize())
            Log.d(TAG, "Requested ${wantedIds.size} messages")

            val msgRes = receiveMessage<ExchangeMessage.MessageResponse>(conn)
            if (msgRes != null && msgRes.messages.isNotEmpty()) {
                messageStore.addMessages(msgRes.messages)
                messagesReceived += msgRes.messages.size
                repeat(msgRes.messages.size) { muleMode?.recordMessageReceived() }
                Log.d(TAG, "Received ${msgRes.messages.size} messages")
                _events.emit(ExchangeEvent.MessagesReceived(peerFingerprint, msgRes.messages.size))
            }
        }

        // They should send their manifest request
        val theirManifestReq = receiveMessage<ExchangeMessage.ManifestRequest>(conn)
        if (theirManifestReq != null) {
            // Phase 2 (continued): Send our manifest response
            val ourManifest = manifestFilter.filterForPeer(theirManifestReq.wantedZones)
            conn.send(ExchangeMessage.ManifestResponse(ourManifest).serialize())
            Log.d(TAG, "Sent manifest with ${ourManifest.size} messages")

            // They should send their message request
            val theirMsgReq = receiveMessage<ExchangeMessage.MessageRequest>(conn)
            if (theirMsgReq != null && theirMsgReq.ids.isNotEmpty()) {
                // Phase 3 (continued): Send the requested messages
                val messages = messageStore.getByIds(theirMsgReq.ids)
                conn.send(ExchangeMessage.MessageResponse(messages).serialize())
                messagesSent += messages.size
                Log.d(TAG, "Sent ${messages.size} messages")
                _events.emit(ExchangeEvent.MessagesSent(peerFingerprint, messages.size))
                recordMuleDeliveries(messages)

                // Decrement hop count for forwarded messages
                theirMsgReq.ids.forEach { id ->
                    messageStore.decrementHops(id)
                }
            }
        }

        // Phase 4: Exchange DELIVERY confirmations
        val confirmations = ExchangeMessage.DeliveryConfirmations(deliveryTracker.getConfirmed())
        conn.send(confirmations.serialize())
        Log.d(TAG, "Sent ${confirmations.delivered.size} delivery confirmations")

        val peerConfirmations = receiveMessage<ExchangeMessage.DeliveryConfirmations>(conn)
        if (peerConfirmations != null && peerConfirmations.delivered.isNotEmpty()) {
            deliveryTracker.receiveConfirmations(peerConfirmations.delivered)
            messageStore.removeDelivered(peerConfirmations.delivered)
            Log.d(TAG, "Received ${peerConfirmations.delivered.size} delivery confirmations")
        }

        successfulExchanges++
        _events.emit(ExchangeEvent.ExchangeCompleted(peerFingerprint))
        Log.d(TAG, "Exchange with $peerFingerprint completed successfully")
    }

    /**
     * Perform exchange as responder (we receive first)
     */
    private suspend fun performExchangeAsResponder(conn: MeshConnection) {
        val peerFingerprint = conn.peer.fingerprint
        Log.d(TAG, "Starting exchange as responder with $peerFingerprint")

        // Phase 1: Receive HELLO
        val peerHello = receiveMessage<ExchangeMessage.Hello>(conn)
            ?: throw ExchangeException("Did not receive HELLO from peer")
        Log.d(TAG, "Received HELLO from ${peerHello.fingerprint}")

        // Send our HELLO
        val hello = createHelloMessage()
        conn.send(hello.serialize())
        Log.d(TAG, "Sent HELLO")

        // Look up peer's PreKeyBundle for DM setup
        storePeerKeyBundle(peerHello, peerFingerprint)

        // Phase 2: Manifest exchange
        // Receive their manifest request
        val theirManifestReq = receiveMessage<ExchangeMessage.ManifestRequest>(conn)
            ?: throw ExchangeException("Did not receive MANIFEST_REQUEST from peer")

        // Send manifest response
        val ourManifest = manifestFilter.filterForPeer(theirManifestReq.wantedZones)
        conn.send(ExchangeMessage.ManifestResponse(ourManifest).serialize())
        Log.d(TAG, "Sent manifest with ${ourManifest.size} messages")

        // Phase 3: They request messages
        val msgReq = receiveMessage<ExchangeMessage.MessageRequest>(conn)
        if (msgReq != null && msgReq.ids.isNotEmpty()) {
            val messages = messageStore.getByIds(msgReq.ids)
            conn.send(ExchangeMessage.MessageResponse(messages).serialize())
            messagesSent += messages.size
            Log.d(TAG, "Sent ${messages.size} messages")
            _events.emit(ExchangeEvent.MessagesSent(peerFingerprint, messages.size))
            recordMuleDeliveries(messages)

            msgReq.ids.forEach { id ->
                messageStore.decrementHops(id)
            }
        }

        // Now we request their manifest
        val ourManifestReq = ExchangeMessage.ManifestRequest(muleMode?.getExtendedReachableZones() ?: profile.reachableZones)
        conn.send(ourManifestReq.serialize())

        val theirManifest = receiveMessage<ExchangeMessage.ManifestResponse>(conn)
        if (theirManifest != null) {
            // Always answered, even when empty: the initiator waits for this request
            val wantedIds = manifestFilter.selectFromPeer(theirManifest.available)
            conn.send(ExchangeMessage.MessageRequest(wantedIds).serialize())

            if (wantedIds.isNotEmpty()) {
                val msgRes = receiveMessage<ExchangeMessage.MessageResponse>(conn)
                if (msgRes != null && msgRes.messages.isNotEmpty()) {
                    messageStore.addMessages(msgRes.messages)
                    messagesReceived += msgRes.messages.size
                    repeat(msgRes.messages.size) { muleMode?.recordMessageReceived() }
                    Log.d(TAG, "Received ${msgRes.messages.size} messages")
                    _events.emit(ExchangeEvent.MessagesReceived(peerFingerprint, msgRes.messages.size))
                }
            }
        }

        // Phase 4: Delivery confirmations
        // They send first (as initiator), but we need to respond
        val peerConfirmations = receiveMessage<ExchangeMessage.DeliveryConfirmations>(conn)
        if (peerConfirmations != null) {
            deliveryTracker.receiveConfirmations(peerConfirmations.delivered)
            messageStore.removeDelivered(peerConfirmations.delivered)
            Log.d(TAG, "Received ${peerConfirmations.delivered.size} delivery confirmations")
        }

        val confirmations = ExchangeMessage.DeliveryConfirmations(deliveryTracker.getConfirmed())
        conn.send(confirmations.serialize())
        Log.d(TAG, "Sent ${confirmations.delivered.size} delivery confirmations")

        successfulExchanges++
        _events.emit(ExchangeEvent.ExchangeCompleted(peerFingerprint))
        Log.d(TAG, "Exchange with $peerFingerprint completed successfully")
    }

    /**
     * Create HELLO message with current capabilities
     */
    private suspend fun createHelloMessage(): ExchangeMessage.Hello {
        return ExchangeMessage.Hello(
            repository.getMyFingerprint(),
            repository.cachedNickname,
            profile.reachableZones,
            profile.currentZone?.neighborhood,
            repository.getPreKeyBundle(),
            muleMode?.destinationZones?.value,
            muleMode?.isActive?.value == true
        )
    }

    /** Messages handed on for a zone the mule run carries for count as its deliveries. */
    private fun recordMuleDeliveries(messages: List<StoredMessage>) {
        messages.filter { muleMode?.isCarryingForZone(it.destMetro) == true }
            .forEach { muleMode?.recordDelivery(it.id, it.destMetro.value) }
    }

    /**
     * Receive and parse a specific message type with timeout
     */
    private suspend inline fun <reified T : ExchangeMessage> receiveMessage(conn: MeshConnection): T? {
        return try {
            withTimeoutOrNull(RECEIVE_TIMEOUT_MS) {
                receiveFrom<T>(conn)
            }
        } catch (e: Exception) {
            // Only this receive's own timeout gives null; the exchange's timeout or cancel goes on
            if (e is CancellationException) throw e
            Log.w(TAG, "Failed to receive message: ${e.message}")
            null
        }
    }

    /**
     * Check a peer's PreKeyBundle for potential DM setup
     */
    private suspend fun storePeerKeyBundle(hello: ExchangeMessage.Hello, peerFingerprint: String) {
        val bundle = hello.keyBundle ?: return
        if (hello.fingerprint.isEmpty()) return
        // A signed pre-key that its identity key did not sign is not stored, here or by the listener
        if (!Ed25519.verify(bundle.signedPreKey, bundle.signedPreKeySignature, bundle.identityKey)) return
        // While the chat screen is open it keeps the bundle (HelloPacketKeyBundleSaver)
        onHello?.let { return it(hello, peerFingerprint) }
        val existing = repository.getContactByFingerprint(hello.fingerprint)
        if (existing == null) {
            Log.d(TAG, "Storing key bundle for potential DM with ${hello.fingerprint}")
        }
        val keys = JSONObject(bundle.toJson())
        val now = System.currentTimeMillis()
        val identityKey = keys.getString("ik")
        repository.saveContact(
            (existing ?: Contact(
                publicKey = identityKey, nickname = hello.nickname,
                colorHash = SecureStorage.generateColorHash(hello.nickname, hello.fingerprint),
                fingerprint = hello.fingerprint, identityKey = identityKey, signedPreKey = "", preKeySignature = "",
                firstSeenInRoom = "", firstSeenAt = now, lastSeenAt = now
            )).copy(
                identityKey = identityKey, signedPreKey = keys.getString("spk"), preKeySignature = keys.getString("spks"),
                oneTimePreKey = keys.optString("opk").ifEmpty { null }, lastSeenAt = now
            ).let { if (existing == null || existing.identityKey == identityKey) it
                else it.copy(isVerified = false, verifiedAt = null, safetyNumber = null) }
        )
    }

    /**
     * Check if we should exchange with this peer (rate limiting)
     */
    internal fun shouldExchangeWithPeer(fingerprint: String): Boolean = peerTracker.shouldExchange(fingerprint)

    /**
     * Record successful exchange
     */
    private fun recordSuccessfulExchange(fingerprint: String, received: Int, sent: Int) {
        peerTracker.recordSuccessfulExchange(fingerprint, received, sent)
    }

    /**
     * Handle exchange error
     */
    private fun handleExchangeError(fingerprint: String, error: Exception) {
        // PeerTracker counts consecutive errors and blacklists after three
        peerTracker.recordFailedExchange(fingerprint, error.message ?: error.javaClass.simpleName)
    }

    /**
     * Check if peer is blacklisted
     */
    internal fun isBlacklisted(fingerprint: String): Boolean = peerTracker.isBlacklisted(fingerprint)

    /**
     * Clean up expired blacklist entries
     */
    private fun cleanupBlacklist() {
        val now = System.currentTimeMillis()
        blacklist.entries.removeIf(CleanupBlacklistExpiry(now - BLACKLIST_DURATION_MS)::invoke)
    }

    /**
     * Clean up old rate limit entries
     */
    private fun cleanupRateLimits() {
        val cutoff = System.currentTimeMillis() - (RATE_LIMIT_MS * 2)
        lastExchangeTime.entries.removeIf(CleanupRateLimitExpiry(cutoff)::invoke)
    }

    /**
     * Get statistics
     */
    fun getStatistics(): ExchangeStatistics {
        return ExchangeStatistics(
            totalExchanges = totalExchanges,
            successfulExchanges = successfulExchanges,
            messagesReceived = messagesReceived,
            messagesSent = messagesSent,
            activeExchanges = activeExchanges.size,
            blacklistedPeers = peerTracker.getBlacklistedPeers().size,
            storedMessages = messageStore.size(),
            pendingConfirmations = deliveryTracker.getConfirmationCount()
        )
    }

    /**
     * Force trigger an exchange with a specific peer
     */
    suspend fun forceExchange(peer: DiscoveredPeer) {
        // Reset rate limit
        lastExchangeTime.remove(peer.fingerprint)
        // Unblacklist
        blacklist.remove(peer.fingerprint)
        peerTracker.unblacklistPeer(peer.fingerprint)
        // Initiate, past the rate limit
        initiateExchange(peer)
    }
}
