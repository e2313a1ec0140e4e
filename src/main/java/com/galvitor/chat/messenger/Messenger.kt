package com.galvitor.chat.messenger

import android.content.Context
import android.util.Base64
import android.util.Log
import com.galvitor.chat.crypto.DoubleRatchet
import com.galvitor.chat.crypto.X25519
import com.galvitor.chat.crypto.X3DH
import com.galvitor.chat.data.ChatRepository
import com.galvitor.chat.data.entities.Contact
import com.galvitor.chat.data.entities.MessageStatus
import com.galvitor.chat.data.entities.RatchetSession
import com.galvitor.chat.dtn.EncounterExchangeService
import com.galvitor.chat.dtn.ExchangeEvent
import com.galvitor.chat.dtn.MessageStore
import com.galvitor.chat.dtn.Priority
import com.galvitor.chat.dtn.StoredMessage
import com.galvitor.chat.relay.RelayClient
import com.galvitor.chat.relay.ServerMessage
import com.galvitor.chat.routing.RoutingProfile
import com.galvitor.chat.transport.PeerAddress
import com.galvitor.chat.transport.TransportManager
import com.galvitor.chat.transport.TransportType
import com.galvitor.chat.zone.ZoneHash
import com.galvitor.chat.zone.ZoneManager
import java.security.SecureRandom
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Main messaging system.
 * Handles message routing, delivery, and storage across all transports.
 *
 * Message flow:
 * 1. User sends message -> Messenger checks current connections
 * 2. If peers connected -> instant delivery via transport
 * 3. If no peers -> store in MessageStore for later delivery
 * 4. When peers encounter each other -> exchange messages via dead drops
 * 5. Messages find recipient even if sender and recipient never meet directly
 */
class Messenger(
    private val context: Context,
    private val transportManager: TransportManager,
    private val messageStore: MessageStore,
    private val profile: RoutingProfile,
    private val zoneManager: ZoneManager,
    private val encounterExchange: EncounterExchangeService,
    private val repository: ChatRepository,
    private val relayClient: RelayClient?
) {
    companion object {
        private const val TAG = "Messenger"
        private const val MESSAGE_TTL_MS = 5 * 60 * 1000L  // 5 minutes for live messages
        private const val DTN_TTL_MS = 48 * 60 * 60 * 1000L  // 48 hours for dead drop
        private const val PROTOCOL_VERSION = "3"
        private const val MAX_HOP_COUNT = 5
        private const val DEDUP_CACHE_SIZE = 1000
        private const val PEER_LOOKUP_MS = 2_000L
    }

    internal val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // Identity
    private var identityKeyPair: X3DH.IdentityKeyPair? = null
    private var myFingerprint: String = ""
    private var myNickname: String = ""

    // Room state
    private var currentRoomId: String? = null
    private var currentRoomKey: ByteArray? = null
    private var currentRoomFingerprint: String = ""
    /** The nickname this device uses in the current room; empty: the setup nickname. */
    private var currentRoomNickname: String = ""

    // Per-contact ratchet sessions for DMs
    private val ratchetSessions = ConcurrentHashMap<String, DoubleRatchet.SessionState>()

    // Message deduplication - prevents processing same message multiple times
    // when received via multiple paths (mesh + relay)
    private val seenMessageIds = Collections.synchronizedSet(Collections.newSetFromMap(
        object : LinkedHashMap<String, Boolean>(DEDUP_CACHE_SIZE, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Boolean>?): Boolean {
                return size > DEDUP_CACHE_SIZE
            }
        }
    ))

    // A contact's ratchet is read and advanced by one DM at a time, sent or received
    private val ratchetMutex = Mutex()

    // State
    private val _connectionStatus = MutableStateFlow(ConnectionStatus.OFFLINE)
    val connectionStatus: StateFlow<ConnectionStatus> = _connectionStatus.asStateFlow()

    internal val _dtnStatus = MutableStateFlow(DtnStatus(0, 0, false))
    val dtnStatus: StateFlow<DtnStatus> = _dtnStatus.asStateFlow()

    // Message flows
    private val _roomMessages = MutableSharedFlow<ChatMessage>(replay = 0, extraBufferCapacity = 64)
    private val _dmMessages = MutableSharedFlow<DirectMessage>(replay = 0, extraBufferCapacity = 64)
    private val _emergencyAlerts = MutableSharedFlow<EmergencyAlert>(replay = 0, extraBufferCapacity = 16)
    private val _deliveryUpdates = MutableSharedFlow<DeliveryUpdate>(replay = 0, extraBufferCapacity = 64)

    val deliveryUpdates: SharedFlow<DeliveryUpdate> = _deliveryUpdates.asSharedFlow()
    val emergencyAlerts: SharedFlow<EmergencyAlert> = _emergencyAlerts.asSharedFlow()
    /** Every received DM, for notifications (dmMessages gives one conversation). */
    val directMessages: SharedFlow<DirectMessage> = _dmMessages.asSharedFlow()

    // X3DH starts sent with DMs until the contact answers: fingerprint -> SessionInitInfo JSON
    private val pendingKeyAgreements = ConcurrentHashMap<String, String>()

    // Pending messages waiting for delivery confirmation
    private val pendingMessages = ConcurrentHashMap<String, PendingMessage>()

    private var isRunning = false

    /**
     * Initialize messenger with identity
     */
    fun initialize(
        identityKeyPair: X3DH.IdentityKeyPair,
        fingerprint: String,
        nickname: String
    ) {
        this.identityKeyPair = identityKeyPair
        this.myFingerprint = fingerprint
        this.myNickname = nickname
    }

    /**
     * Start the messenger service
     */
    suspend fun start() {
        if (isRunning) return
        isRunning = true

        Log.d(TAG, "Starting Messenger")

        // Start transport manager
        transportManager.start()

        // Start encounter exchange service
        encounterExchange.start()

        // Monitor connections
        startStatusMonitoring()

        // Listen for incoming messages
        startMessageListening()

        // Start DTN delivery loop
        startDtnDeliveryLoop()
    }

    /**
     * Stop the messenger service
     */
    suspend fun stop() {
        if (!isRunning) return
        isRunning = false

        Log.d(TAG, "Stopping Messenger")

        scope.coroutineContext.cancelChildren()

        transportManager.stop()
        encounterExchange.stop()
    }

    /**
     * Set current room for messaging
     */
    fun setCurrentRoom(roomId: String, roomKey: ByteArray, roomFingerprint: String, nickname: String = "") {
        val previous = currentRoomId
        scope.launch {
            if (previous != null && previous != roomId) runCatching { relayClient?.leaveRoom(previous) }
            runCatching { relayClient?.joinRoom(roomId) }
        }
        this.currentRoomId = roomId
        this.currentRoomKey = roomKey
        this.currentRoomFingerprint = roomFingerprint
        this.currentRoomNickname = nickname
    }

    /**
     * Clear current room
     */
    fun clearCurrentRoom() {
        currentRoomId = null
        currentRoomKey = null
        currentRoomFingerprint = ""
    }

    /**
     * Send a room message
     */
    suspend fun sendRoomMessage(text: String, messageId: String = UUID.randomUUID().toString()): SendResult {
        val roomKey = currentRoomKey ?: return SendResult.Failure("No room selected")
        val roomId = currentRoomId ?: return SendResult.Failure("No room selected")

        val timestamp = System.currentTimeMillis()

        // Encrypt once with room key
        val encrypted = encryptForRoom(text, roomKey)

        val packet = JSONObject(mapOf(
            "t" to "MSG",
            "p" to encrypted,
            "from" to currentRoomNickname.ifEmpty { myNickname },
            "id" to messageId,
            "fp" to currentRoomFingerprint,
            "ts" to timestamp,
            "hc" to 0
        )).toString()

        // Mark as seen
        seenMessageIds.add(messageId)

        // Track pending until an ACK comes back
        repository.queuePendingMessage(messageId, "", packet, "MSG", roomId)

        // Send via transports
        val result = sendViaTransports(packet, null)

        // Update status
        val newStatus = when (result) {
            is SendResult.Success -> DeliveryStatus.SENT
            is SendResult.PartialSuccess -> DeliveryStatus.SENT
            is SendResult.Queued -> DeliveryStatus.QUEUED_DTN
            is SendResult.Failure -> DeliveryStatus.FAILED
        }

        _deliveryUpdates.emit(DeliveryUpdate(messageId, newStatus))

        // If failed/queued, store in DTN for later delivery (the packet: encrypted for the room)
        if (result is SendResult.Failure || result is SendResult.Queued) {
            storeForDtn(messageId, packet, null, Priority.NORMAL)
        }

        return result
    }

    /**
     * Get room messages flow
     */
    fun roomMessages(): Flow<ChatMessage> = _roomMessages.asSharedFlow()

    /**
     * Send a direct message
     */
    suspend fun sendDM(contact: Contact, text: String): SendResult {
        val messageId = UUID.randomUUID().toString()
        val timestamp = System.currentTimeMillis()

        val encrypted = ratchetMutex.withLock {
            // Get or create ratchet session
            val session = getOrCreateSession(contact)
                ?: return SendResult.Failure("Could not establish session")

            // Encrypt with Double Ratchet
            val (newSession, encrypted) = DoubleRatchet.encrypt(session, text.toByteArray())

            // Save updated session
            ratchetSessions[contact.fingerprint] = newSession
            saveSession(contact.fingerprint, newSession)
            encrypted
        }

        val packet = JSONObject(mapOf(
            "t" to "DM",
            "to" to contact.fingerprint,
            "from" to myFingerprint,
            "id" to messageId,
            "p" to encrypted.toBase64(),
            "ts" to timestamp
        )).apply {
            // Until the contact answers, each DM carries what it needs to start its side (X3DH)
            pendingKeyAgreements[contact.fingerprint]?.let { put("x3dh", it) }
        }.toString()
        repository.saveDirectMessage(com.galvitor.chat.data.entities.DirectMessage(
            messageId, contact.publicKey, text, timestamp, timestamp, MessageStatus.SENT, isIncoming = false
        ))

        // Mark as seen
        seenMessageIds.add(messageId)

        // Track pending until the DM_ACK comes back
        repository.queuePendingMessage(messageId, contact.fingerprint, packet, "DM")

        // Send via transports
        val result = sendViaTransports(packet, contact.fingerprint)

        // Update status
        val newStatus = when (result) {
            is SendResult.Success -> DeliveryStatus.SENT
            is SendResult.PartialSuccess -> DeliveryStatus.SENT
            is SendResult.Queued -> DeliveryStatus.QUEUED_DTN
            is SendResult.Failure -> DeliveryStatus.QUEUED_DTN  // Failed transport = DTN
        }

        _deliveryUpdates.emit(DeliveryUpdate(messageId, newStatus))

        // Store in DTN if not delivered (the packet, which only the contact can decrypt)
        if (newStatus == DeliveryStatus.QUEUED_DTN) {
            storeForDtn(messageId, packet, contact.fingerprint, Priority.NORMAL)
        }

        return result
    }

    /**
     * Get DM messages flow for a specific conversation
     */
    fun dmMessages(contactFingerprint: String): Flow<DirectMessage> {
        return DmMessagesFilter(_dmMessages, contactFingerprint)
    }

    /**
     * Broadcast emergency alert
     */
    suspend fun broadcastEmergency(alert: EmergencyAlert): SendResult {
        val messageId = UUID.randomUUID().toString()
        val currentZone = zoneManager.currentZone.value
            ?: return SendResult.Failure("Location not available")

        val packet = JSONObject(mapOf(
            "t" to "EMERGENCY",
            "id" to messageId,
            "from" to myFingerprint,
            "msg" to alert.message,
            "type" to alert.type.name,
            "zone" to currentZone.neighborhood.value,
            "ts" to System.currentTimeMillis()
        )).toString()

        seenMessageIds.add(messageId)

        // Send via all channels for maximum reach
        val result = sendViaTransports(packet, null, highPriority = true)

        // Always store emergency in DTN
        storeForDtn(messageId, alert.message, null, Priority.EMERGENCY, currentZone.neighborhood)

        return result
    }

    /**
     * Send message via available transports
     */
    private suspend fun sendViaTransports(
        packet: String,
        targetFingerprint: String?,
        highPriority: Boolean = false
    ): SendResult {
        val packetBytes = packet.toByteArray()
        var sentViaRelay = false
        var sentViaLocal = false
        val errors = mutableListOf<String>()

        // Try relay first (if available)
        if (relayClient?.isCurrentlyConnected == true) {
            try {
                if (targetFingerprint != null) {
                    relayClient.sendDirectMessage(targetFingerprint, packetBytes)
                    sentViaRelay = true
                } else {
                    val roomId = currentRoomId
                    if (roomId != null) {
                        relayClient.sendRoomMessage(roomId, packetBytes)
                        sentViaRelay = true
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "Relay send failed: ${e.message}")
                errors.add("Relay: ${e.message}")
            }
        }

        // Try local P2P transports
        try {
            if (targetFingerprint != null) {
                // Direct message - find connection to specific peer
                val peer = findPeerByFingerprint(targetFingerprint)
                if (peer != null) {
                    sentViaLocal = transportManager.send(peer, packetBytes)
                }
            } else {
                // Room message - send to every active connection
                // The relay fans room messages out itself
                val connections = transportManager.getAllConnections().filter { it.transport != TransportType.WEBSOCKET }
                if (connections.isNotEmpty()) {
                    var sent = 0
                    connections.forEach { connection ->
                        if (connection.send(packetBytes)) {
                            sent++
                        }
                    }
                    sentViaLocal = sent > 0
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Local transport send failed: ${e.message}")
            errors.add("Local: ${e.message}")
        }

        return when {
            sentViaRelay && sentViaLocal -> SendResult.Success(TransportUsed.BOTH)
            sentViaRelay -> SendResult.Success(TransportUsed.RELAY)
            sentViaLocal -> SendResult.Success(TransportUsed.LOCAL)
            !transportManager.hasAnyTransport() -> SendResult.Queued("No transports available")
            else -> SendResult.Failure(errors.joinToString("; "))
        }
    }

    /**
     * Find peer by fingerprint from active connections or discovered peers
     */
    private suspend fun findPeerByFingerprint(fingerprint: String): PeerAddress? {
        // Check active connections first
        transportManager.getConnection(fingerprint)?.let {
            return it.peer
        }

        // Check discovered peers
        return withTimeoutOrNull(PEER_LOOKUP_MS) {
            PeerFingerprintFilter(transportManager.allPeers(), fingerprint).firstOrNull()?.address
        }
    }

    /**
     * Store message for DTN delivery
     */
    private suspend fun storeForDtn(
        messageId: String,
        content: String,
        targetFingerprint: String?,
        priority: Priority,
        targetZone: ZoneHash? = null
    ) {
        val currentZone = targetZone ?: zoneManager.currentZone.value?.neighborhood ?: return

        val message = StoredMessage(
            id = messageId,
            destFingerprint = targetFingerprint ?: "",
            destMetro = currentZone,
            destRoutingHint = zoneManager.createRoutingHint(
                zoneManager.currentZone.value ?: return,
                ByteArray(32)
            ).toBytes(),
            payload = content.toByteArray(),
            priority = priority,
            createdAt = System.currentTimeMillis(),
            expiresAt = System.currentTimeMillis() + (priority.ttlHours * 60 * 60 * 1000L)
        )

        messageStore.addMessage(message)
        updateDtnStatus()
    }

    /**
     * Start DTN delivery loop - checks for messages to deliver
     */
    private fun startDtnDeliveryLoop() {
        scope.launch {
            while (isRunning) {
                delay(30_000) // Check every 30 seconds

                // Check if we can deliver any stored messages
                checkDtnDelivery()

                // Update status
                updateDtnStatus()
            }
        }
    }

    /**
     * Check and attempt DTN delivery for stored messages
     */
    private suspend fun checkDtnDelivery() {
        // Get messages destined for us
        val forMe = messageStore.getMessagesForRecipient(myFingerprint)

        forMe.forEach { msg ->
            // This is a message we should receive - process it
            try {
                val packet = String(msg.payload)
                Log.d(TAG, "Delivering DTN message: ${msg.id}")

                // Decrypted and shown like any DM, from the sender named in the packet
                handleIncomingPacket(packet, JSONObject(packet).optString("from"))

                // Remove from store
                messageStore.remove(msg.id)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to deliver DTN message ${msg.id}", e)
            }
        }
    }

    /**
     * Update DTN status display
     */
    private fun updateDtnStatus() {
        val stored = messageStore.size()
        val forMe = messageStore.getMessagesForRecipient(myFingerprint).size
        _dtnStatus.value = DtnStatus(
            carryingCount = stored,
            pendingForMe = forMe,
            isExchanging = _dtnStatus.value.isExchanging
        )
    }

    /**
     * Start listening for incoming messages from all sources
     */
    private fun startMessageListening() {
        // Listen for messages from local P2P connections
        scope.launch {
            transportManager.allConnections().collect(MeshConnectionCollector(this@Messenger))
        }

        // Listen for messages from relay
        relayClient?.let { relay ->
            scope.launch {
                RelayMessageListener(relay, this@Messenger).listen()
            }
        }
    }

    /**
     * Handle an incoming message from the relay server
     */
    internal suspend fun handleRelayMessage(msg: ServerMessage) {
        when (msg) {
            is ServerMessage.RoomMsg -> {
                // Room message from server
                val payload = Base64.decode(msg.payload, Base64.NO_WRAP).toString(Charsets.UTF_8)
                handleIncomingPacket(payload, msg.from)
            }
            is ServerMessage.Dm -> {
                // Direct message from server; exchange frames on the same route are the exchange's
                val payload = Base64.decode(msg.payload, Base64.NO_WRAP).toString(Charsets.UTF_8)
                if (payload.startsWith("{")) handleIncomingPacket(payload, msg.from)
            }
            is ServerMessage.OfflineMsgs -> {
                // Messages stored while offline
                msg.messages.forEach { offlineMsg ->
                    val payload = Base64.decode(offlineMsg.payload, Base64.NO_WRAP).toString(Charsets.UTF_8)
                    handleIncomingPacket(payload, offlineMsg.from)
                }
            }
            is ServerMessage.PeerJoined -> {
                // Peer joined a room
                Log.d(TAG, "Peer joined room ${msg.roomHash}: ${msg.fingerprint}")
            }
            is ServerMessage.PeerLeft -> {
                // Peer left a room
                Log.d(TAG, "Peer left room ${msg.roomHash}: ${msg.fingerprint}")
            }
            // The relay accepted this device: the status now includes it
            is ServerMessage.Registered -> updateConnectionStatus()
            else -> {}
        }
    }

    /**
     * Handle incoming message packet
     */
    internal suspend fun handleIncomingPacket(data: String, fromFingerprint: String) {
        try {
            val obj = JSONObject(data)
            val type = obj.optString("t", "")
            val messageId = obj.optString("id", "")

            // Deduplicate - skip if already seen
            val isReceipt = type == "ACK" || type == "DM_ACK"
            if (messageId.isNotEmpty() && !isReceipt && !seenMessageIds.add(messageId)) {
                Log.d(TAG, "Duplicate message $messageId, ignoring")
                return
            }

            when (type) {
                "MSG" -> handleRoomMessage(obj, fromFingerprint)
                "DM" -> handleDirectMessage(obj, fromFingerprint)
                "ACK", "DM_ACK" -> handleAcknowledgment(obj)
                "EMERGENCY" -> handleEmergency(obj)
                else -> Log.d(TAG, "Unknown message type: $type")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error handling packet: ${e.message}")
        }
    }

    private suspend fun handleRoomMessage(obj: JSONObject, fromFingerprint: String) {
        val roomKey = currentRoomKey ?: return

        val encrypted = obj.optString("p", "")
        val from = obj.optString("from", "Unknown")
        val messageId = obj.optString("id", "")
        val fingerprint = obj.optString("fp", "")
        val timestamp = obj.optLong("ts", System.currentTimeMillis())
        val hopCount = obj.optInt("hc", 0)

        // Skip if too many hops
        if (hopCount >= MAX_HOP_COUNT) {
            Log.d(TAG, "Message exceeded max hops, dropping")
            return
        }

        // Decrypt
        val plaintext = try {
            decryptFromRoom(encrypted, roomKey)
        } catch (e: Exception) {
            Log.e(TAG, "Decryption failed", e)
            return
        }

        // Skip own messages
        if (fingerprint == currentRoomFingerprint) return

        // Emit to UI
        _roomMessages.emit(ChatMessage(
            id = messageId,
            content = plaintext,
            senderNickname = from,
            senderFingerprint = fingerprint,
            timestamp = timestamp,
            isIncoming = true,
            status = DeliveryStatus.DELIVERED
        ))

        // Send ACK to the device it came from
        sendAck(messageId, fromFingerprint)

        // Forward to other peers (mesh relay)
        if (hopCount < MAX_HOP_COUNT - 1) {
            val forwarded = JSONObject(obj.toString()).apply {
                put("hc", hopCount + 1)
            }
            forwardMessage(forwarded.toString())
        }
    }

    private suspend fun handleDirectMessage(obj: JSONObject, fromFingerprint: String) {
        val to = obj.optString("to", "")
        val claimedFrom = obj.optString("from", fromFingerprint)
        val messageId = obj.optString("id", "")
        val encryptedB64 = obj.optString("p", "")
        val timestamp = obj.optLong("ts", System.currentTimeMillis())

        // Check if this message is for us
        if (to != myFingerprint) {
            // Not for us - check if we should relay it
            if (profile.isRelevant(ZoneHash(to.take(6))) > 0.3f) {
                storeForDtnRelay(obj)
            }
            return
        }

        // Sender is the peer the packet arrived from
        if (claimedFrom != fromFingerprint) {
            Log.w(TAG, "DM sender mismatch for $messageId, dropping")
            return
        }
        val from = fromFingerprint

        // Get session for decryption; the first DM of a contact carries its X3DH start
        val contact = repository.getContactByFingerprint(from) ?: return
        // Decrypt
        try {
            val plaintext = ratchetMutex.withLock {
                val session = obj.optString("x3dh").takeIf { it.isNotEmpty() && !hasSession(from) }
                    ?.let { startResponderSession(from, X3DH.SessionInitInfo.fromJson(it)) }
                    ?: getOrCreateSession(contact) ?: return
                val encrypted = DoubleRatchet.EncryptedMessage.fromBase64(encryptedB64)
                val (newSession, plaintext) = DoubleRatchet.decrypt(session, encrypted)

                // Save updated session; an answer means the contact's side is set up
                ratchetSessions[from] = newSession
                saveSession(from, newSession)
                pendingKeyAgreements.remove(from)
                plaintext
            }
            repository.saveDirectMessage(com.galvitor.chat.data.entities.DirectMessage(
                messageId, contact.publicKey, String(plaintext), timestamp, System.currentTimeMillis(),
                MessageStatus.DELIVERED, isIncoming = true
            ))

            // Emit to UI
            _dmMessages.emit(DirectMessage(
                id = messageId,
                contactFingerprint = from,
                content = String(plaintext),
                timestamp = timestamp,
                isIncoming = true,
                status = MessageStatus.DELIVERED
            ))

            // Send ACK
            sendDmAck(messageId, from)

        } catch (e: Exception) {
            Log.e(TAG, "DM decryption failed", e)
        }
    }

    private suspend fun handleAcknowledgment(obj: JSONObject) {
        val messageId = obj.optString("id", "")

        // Update pending message status
        if (repository.pendingMessageExists(messageId)) {
            repository.markPendingMessageDelivered(messageId)
            repository.updateMessageStatus(messageId, com.galvitor.chat.data.entities.MessageStatus.DELIVERED)
            repository.updateDirectMessageStatus(messageId, com.galvitor.chat.data.entities.MessageStatus.DELIVERED)
            _deliveryUpdates.emit(DeliveryUpdate(messageId, DeliveryStatus.DELIVERED))
        }
    }

    private suspend fun handleEmergency(obj: JSONObject) {
        val messageId = obj.optString("id", "")
        val from = obj.optString("from", "")
        val message = obj.optString("msg", "")
        val type = obj.optString("type", "GENERAL")
        val zone = obj.optString("zone", "")
        val timestamp = obj.optLong("ts", System.currentTimeMillis())

        val alert = EmergencyAlert(
            id = messageId,
            fromFingerprint = from,
            message = message,
            type = EmergencyType.valueOf(type),
            zone = zone,
            timestamp = timestamp
        )

        _emergencyAlerts.emit(alert)

        // Forward emergency to all peers
        forwardMessage(obj.toString())
    }

    /**
     * Store message for DTN relay to another peer's mailbox
     */
    private suspend fun storeForDtnRelay(obj: JSONObject) {
        val messageId = obj.optString("id", "")
        val to = obj.optString("to", "")

        storeForDtn(messageId, obj.toString(), to, Priority.NORMAL)
    }

    /**
     * Forward message to all connected peers (mesh relay)
     */
    private suspend fun forwardMessage(packet: String) {
        val bytes = packet.toByteArray()
        transportManager.getAllConnections().forEach { connection ->
            try {
                connection.send(bytes)
            } catch (e: Exception) {
                Log.w(TAG, "Forward failed to ${connection.peer.fingerprint}")
            }
        }
    }

    /**
     * Send acknowledgment for received room message
     */
    private suspend fun sendAck(messageId: String, toFingerprint: String) {
        val packet = JSONObject(mapOf(
            "t" to "ACK",
            "id" to messageId
        )).toString()

        sendViaTransports(packet, toFingerprint)
    }

    /**
     * Send acknowledgment for received DM
     */
    private suspend fun sendDmAck(messageId: String, toFingerprint: String) {
        val packet = JSONObject(mapOf(
            "t" to "DM_ACK",
            "id" to messageId,
            "to" to toFingerprint,
            "from" to myFingerprint
        )).toString()

        sendViaTransports(packet, toFingerprint)
    }

    /**
     * Monitor connection status
     */
    private fun startStatusMonitoring() {
        updateConnectionStatus()
        scope.launch {
            transportManager.events.collect(TransportEventCollector(this@Messenger))
        }

        scope.launch {
            encounterExchange.events.collect { event ->
                when (event) {
                    is ExchangeEvent.ExchangeStarted -> {
                        _dtnStatus.value = _dtnStatus.value.copy(isExchanging = true)
                    }
                    // Messages for this device may have arrived with the exchange
                    is ExchangeEvent.MessagesReceived -> checkDtnDelivery()
                    is ExchangeEvent.ExchangeCompleted,
                    is ExchangeEvent.ExchangeFailed -> {
                        _dtnStatus.value = _dtnStatus.value.copy(isExchanging = false)
                        updateDtnStatus()
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Update overall connection status
     */
    internal fun updateConnectionStatus() {
        val hasRelay = relayClient?.isCurrentlyConnected == true
        val localPeers = transportManager.getAllConnections().size
        val hasLocal = transportManager.hasAnyTransport()

        _connectionStatus.value = when {
            hasRelay && localPeers > 0 -> ConnectionStatus.CONNECTED_FULL
            hasRelay -> ConnectionStatus.CONNECTED_RELAY
            localPeers > 0 -> ConnectionStatus.CONNECTED_LOCAL
            hasLocal -> ConnectionStatus.CONNECTING
            else -> ConnectionStatus.OFFLINE
        }
    }

    /**
     * Force exchange with any available peer
     */
    suspend fun forceSync() {
        // Peers announced within the window; the flow itself never completes
        withTimeoutOrNull(PEER_LOOKUP_MS) {
            transportManager.allPeers().take(5).collect { peer ->
                encounterExchange.forceExchange(peer)
            }
        }
    }

    // ----- Crypto Helpers -----

    private suspend fun getOrCreateSession(contact: Contact): DoubleRatchet.SessionState? {
        // Check in-memory cache
        ratchetSessions[contact.fingerprint]?.let { return it }

        // Try to load from database
        repository.getRatchetSession(contact.fingerprint)?.let { saved ->
            val session = restoreSession(saved)
            ratchetSessions[contact.fingerprint] = session
            return session
        }

        // Create new session via X3DH
        val identity = identityKeyPair ?: return null

        // Contact must have identity key and signed prekey
        if (contact.identityKey.isEmpty() || contact.signedPreKey.isEmpty()) {
            Log.w(TAG, "Contact ${contact.fingerprint} missing required keys")
            return null
        }

        val bundle = X3DH.PreKeyBundle(
            identityKey = Base64.decode(contact.identityKey, Base64.NO_WRAP),
            signedPreKey = Base64.decode(contact.signedPreKey, Base64.NO_WRAP),
            signedPreKeySignature = Base64.decode(contact.preKeySignature, Base64.NO_WRAP),
            oneTimePreKey = contact.oneTimePreKey?.let { Base64.decode(it, Base64.NO_WRAP) }
        )

        return try {
            val result = X3DH.initiateKeyAgreement(identity, bundle)
            val session = DoubleRatchet.initializeAsInitiator(
                result.sharedSecret,
                bundle.signedPreKey
            )
            ratchetSessions[contact.fingerprint] = session
            saveSession(contact.fingerprint, session)
            pendingKeyAgreements[contact.fingerprint] = result.sessionInfo.toJson()
            session
        } catch (e: Exception) {
            Log.e(TAG, "Failed to create session with ${contact.fingerprint}", e)
            null
        }
    }

    private suspend fun saveSession(fingerprint: String, session: DoubleRatchet.SessionState, isInitiator: Boolean = true) {
        val now = System.currentTimeMillis()
        val entity = RatchetSession(
            contactPublicKey = fingerprint,
            dhPublicKey = Base64.encodeToString(session.dhKeyPair.publicKey, Base64.NO_WRAP),
            dhPrivateKey = Base64.encodeToString(session.dhKeyPair.privateKey, Base64.NO_WRAP),
            remoteDhPublicKey = session.remoteDhPublicKey?.let { Base64.encodeToString(it, Base64.NO_WRAP) },
            rootKey = Base64.encodeToString(session.rootKey, Base64.NO_WRAP),
            sendChainKey = session.sendChainKey?.let { Base64.encodeToString(it, Base64.NO_WRAP) },
            receiveChainKey = session.receiveChainKey?.let { Base64.encodeToString(it, Base64.NO_WRAP) },
            sendMessageNumber = session.sendMessageNumber,
            receiveMessageNumber = session.receiveMessageNumber,
            previousSendChainLength = session.previousChainLength,
            skippedMessageKeys = JSONObject(session.toJson()).getJSONObject("skippedKeys").toString(),
            createdAt = now,
            lastMessageAt = now,
            isInitiator = isInitiator
        )
        repository.saveRatchetSession(entity)
    }

    private fun restoreSession(saved: RatchetSession): DoubleRatchet.SessionState {
        return DoubleRatchet.SessionState(
            dhKeyPair = X25519.KeyPair(
                publicKey = Base64.decode(saved.dhPublicKey, Base64.NO_WRAP),
                privateKey = Base64.decode(saved.dhPrivateKey, Base64.NO_WRAP)
            ),
            remoteDhPublicKey = saved.remoteDhPublicKey?.let { Base64.decode(it, Base64.NO_WRAP) },
            rootKey = Base64.decode(saved.rootKey, Base64.NO_WRAP),
            sendChainKey = saved.sendChainKey?.let { Base64.decode(it, Base64.NO_WRAP) },
            receiveChainKey = saved.receiveChainKey?.let { Base64.decode(it, Base64.NO_WRAP) },
            sendMessageNumber = saved.sendMessageNumber,
            receiveMessageNumber = saved.receiveMessageNumber,
            previousChainLength = saved.previousSendChainLength,
            skippedKeys = JSONObject(saved.skippedMessageKeys).let { keys ->
                keys.keys().asSequence().associate { key ->
                    (key.substringBeforeLast(":") to key.substringAfterLast(":").toInt()) to
                        Base64.decode(keys.getString(key), Base64.NO_WRAP)
                }.toMutableMap()
            }
        )
    }

    private suspend fun hasSession(fingerprint: String) =
        ratchetSessions.containsKey(fingerprint) || repository.getRatchetSession(fingerprint) != null

    /** The receiving side of X3DH: our signed pre-key, and the one-time key the bundle offered. */
    private suspend fun startResponderSession(fingerprint: String, info: X3DH.SessionInitInfo): DoubleRatchet.SessionState? {
        val identity = identityKeyPair ?: return null
        val signedPreKey = repository.getCachedSignedPreKey() ?: return null
        val oneTimePreKey = if (info.usedOneTimePreKey) repository.consumeOneTimePreKey() else null
        val secret = X3DH.completeKeyAgreement(identity, signedPreKey, oneTimePreKey, info)
        return DoubleRatchet.initializeAsResponder(secret, signedPreKey).also {
            ratchetSessions[fingerprint] = it
            saveSession(fingerprint, it, isInitiator = false)
        }
    }

    private fun encryptForRoom(text: String, key: ByteArray): String {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        val encrypted = cipher.doFinal(text.toByteArray())
        return Base64.encodeToString(iv + encrypted, Base64.NO_WRAP)
    }

    internal fun decryptFromRoom(encrypted: String, key: ByteArray): String {
        val data = Base64.decode(encrypted, Base64.NO_WRAP)
        val iv = data.sliceArray(0 until 12)
        val ciphertext = data.sliceArray(12 until data.size)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        return String(cipher.doFinal(ciphertext))
    }
}
