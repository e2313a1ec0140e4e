package com.galvitor.chat.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.PowerManager
import android.util.Base64
import android.util.Log

import androidx.core.app.NotificationCompat

import com.galvitor.chat.CalcChatApplication
import com.galvitor.chat.MainActivity
import com.galvitor.chat.crypto.Ed25519
import com.galvitor.chat.data.ChatRepository
import com.galvitor.chat.dtn.DeliveryTracker
import com.galvitor.chat.dtn.EncounterExchangeService
import com.galvitor.chat.dtn.ExchangeMessage
import com.galvitor.chat.dtn.MessageStore
import com.galvitor.chat.dtn.PeerTracker
import com.galvitor.chat.dtn.MuleMode
import com.galvitor.chat.dtn.PersistentMessageStore
import com.galvitor.chat.dtn.RendezvousPointStore
import com.galvitor.chat.messenger.EmergencyAlert
import com.galvitor.chat.messenger.EmergencyType
import com.galvitor.chat.safety.EmergencyMessage
import com.galvitor.chat.safety.SafetyManager
import com.galvitor.chat.security.SecureStorage
import com.galvitor.chat.messenger.ConnectionStatus
import com.galvitor.chat.messenger.Messenger
import com.galvitor.chat.permissions.PermissionManager
import com.galvitor.chat.relay.RelayClient
import com.galvitor.chat.routing.RoutingProfile
import com.galvitor.chat.transport.BLETransport
import com.galvitor.chat.transport.TransportManager
import com.galvitor.chat.transport.TransportSettings
import com.galvitor.chat.transport.TransportSettingsManager
import com.galvitor.chat.transport.WebSocketTransport
import com.galvitor.chat.zone.ZoneHierarchy
import com.galvitor.chat.zone.ZoneManager

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Foreground service that keeps the mesh network active.
 * 
 * This service runs in the background to:
 * - Maintain BLE connections
 * - Continue store-and-forward message routing
 * - Connect to relay when available
 * - Monitor encounters for message exchange
 * 
 * The service displays a persistent notification showing:
 * - Number of connected peers
 * - Messages being carried
 * - Connection status
 */
class MeshForegroundService : Service() {
    
    companion object {
        private const val TAG = "MeshService"
        /**
         * Shared by startForeground and updateNotification so status updates replace the same
         * notification.
         */
        // Not CalcChatApplication.NOTIFICATION_ID_DM (1001): a DM notification would replace it
        private const val NOTIFICATION_ID = 1004
        private const val CHANNEL_ID = "mesh_service_channel"
        
        private const val PREFS_NAME = "mesh_service_prefs"
        private const val PREF_ENABLED = "service_enabled"
        private const val PREF_RELAY_URL = "relay_url"
        
        // BLE service UUID and characteristic
        private val SERVICE_UUID = UUID.fromString(CalcChatApplication.SERVICE_UUID)
        private val CHAR_UUID = UUID.fromString(CalcChatApplication.CHAR_UUID)
        
        /**
         * Start the mesh foreground service.
         */
        fun start(context: Context) {
            val intent = Intent(context, MeshForegroundService::class.java)
            context.startForegroundService(intent)
        }
        
        /**
         * Stop the mesh foreground service.
         */
        fun stop(context: Context) {
            val intent = Intent(context, MeshForegroundService::class.java)
            context.stopService(intent)
        }
        
        /**
         * Check if service should be enabled (from preferences).
         */
        fun isEnabled(context: Context): Boolean {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // Defaults to true, so the service counts as enabled until explicitly turned off.
            return prefs.getBoolean(PREF_ENABLED, true)
        }
        
        /**
         * Set whether service should be enabled.
         */
        fun setEnabled(context: Context, enabled: Boolean) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // apply writes the flag asynchronously; start or stop happens right away without
            // waiting for it.
            prefs.edit().putBoolean(PREF_ENABLED, enabled).apply()
            
            if (enabled) {
                start(context)
            } else {
                stop(context)
            }
        }
    }
    
    /**
     * Binder for Activity binding
     */
    inner class MeshBinder : Binder() {
        fun getService(): MeshForegroundService = this@MeshForegroundService
        /**
         * Null until initializeAndStart has finished, and stays null if the repository was
         * unavailable.
         */
        fun getMessenger(): Messenger? = messenger
        fun getTransportManager(): TransportManager? = transportManager
    }
    
    private val binder = MeshBinder()
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var wakeLock: PowerManager.WakeLock? = null
    
    // Mesh components
    private var zoneManager: ZoneManager? = null
    private var routingProfile: RoutingProfile? = null
    private var messageStore: MessageStore? = null
    /** DTN messages kept in the database, for mule runs. */
    var persistentMessageStore: PersistentMessageStore? = null
        private set
    /** Mule runs over the stored DTN messages, and the rendezvous points for the dashboard. */
    var muleMode: MuleMode? = null
        private set
    val rendezvousStore by lazy { RendezvousPointStore(this) }
    private var transportManager: TransportManager? = null
    private var relayClient: RelayClient? = null
    private var encounterExchange: EncounterExchangeService? = null
    private var messenger: Messenger? = null
    private var webSocketTransport: WebSocketTransport? = null
    private var safetyManager: SafetyManager? = null
    private var chatRepository: ChatRepository? = null
    
    private var isRunning = false
    private var connectedPeers = 0
    private var carryingMessages = 0
    
    // ==================== LIFECYCLE ====================
    
    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "MeshForegroundService created")
        
        createNotificationChannel()
        
        // Acquire wake lock for reliable background operation
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "CalcChat::MeshService"
        ).apply {
            // Repeated acquire calls do not stack, keeping acquire and release balanced across
            // restarts of initialization.
            setReferenceCounted(false)
        }
    }
    
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "MeshForegroundService started")
        
        // Start as foreground service with notification
        startForeground(NOTIFICATION_ID, createNotification())
        
        // onStartCommand runs on every start request, so only the first one launches
        // initialization; stopMesh clears the flag so a later start can reinitialize.
        if (!isRunning) {
            isRunning = true
            scope.launch {
                initializeAndStart()
            }
        }
        
        // After a kill the system recreates the service and calls this again with a null intent,
        // which is not read here.
        return START_STICKY // Restart if killed
    }
    
    override fun onBind(intent: Intent?): IBinder {
        return binder
    }
    
    override fun onDestroy() {
        Log.d(TAG, "MeshForegroundService destroyed")
        
        // stopMesh runs on the service's IO scope, which is cancelled once stopMesh has run on it.
        scope.launch {
            stopMesh()
        }.invokeOnCompletion { scope.cancel() }
        
        // The lock is not reference-counted, so this one release drops it no matter how many
        // acquire calls ran before.
        wakeLock?.release()
        
        super.onDestroy()
    }
    
    // ==================== INITIALIZATION ====================
    
    /**
     * Initialize all mesh components and start networking.
     */
    private suspend fun initializeAndStart() {
        try {
            // The lock holds for at most 600,000 ms and is released in the finally block, so it
            // only covers startup, not the running mesh.
            wakeLock?.acquire(10 * 60 * 1000L) // 10 minutes
            
            // Get preferences
            val prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            
            // Initialize mesh components
            zoneManager = ZoneManager(this)
            routingProfile = RoutingProfile(this, zoneManager)
            // Non-null here because routingProfile was assigned on the line above.
            messageStore = MessageStore(routingProfile!!)
            
            // Initialize transports
            transportManager = TransportManager(this).apply {
                // Add BLE transport, when its permissions are granted
                if (PermissionManager(this@MeshForegroundService).getAvailableFeatures().bleMesh) {
                    addTransport(BLETransport(this@MeshForegroundService, SERVICE_UUID, CHAR_UUID) { getIdentityFingerprint() })
                }
            }
            
            // One relay client for the device: the relay transport connects it when the transport
            // settings hold a relay URL, and the Messenger uses the same one
            val relayUrl = TransportSettings.load(this).relayServerUrl
            relayClient = RelayClient(
                getIdentityFingerprint = { getIdentityFingerprint() },
                signChallenge = { challenge -> signForRelay(challenge) }
            )
            webSocketTransport = WebSocketTransport(this, { getIdentityFingerprint() }, { signForRelay(it) }, relayClient!!).also {
                it.setRelayUrl(relayUrl.ifEmpty { null })
                transportManager?.addTransport(it)
            }
            
            // Get repository instance
            // Without the repository (not unlocked yet) what started stops and the service stays startable
            val repo = getRepository() ?: return stopMesh()
            
            persistentMessageStore = PersistentMessageStore(repo.dtnMessageDao, routingProfile!!)
            messageStore!!.persistent = persistentMessageStore
            muleMode = MuleMode(this, persistentMessageStore!!, routingProfile!!)
            val deliveryTracker = DeliveryTracker(this)
            encounterExchange = EncounterExchangeService(
                transportManager = transportManager!!,
                messageStore = messageStore!!,
                profile = routingProfile!!,
                deliveryTracker = deliveryTracker,
                repository = repo,
                peerTracker = PeerTracker(this)
            ).apply { onHello = helloListener; muleMode = this@MeshForegroundService.muleMode }
            
            // The identity and the nickname setup stored
            val identity = repo.getIdentityKeyPair()
            val nickname = SecureStorage.getEncryptedPrefs(this).getString("nickname", null) ?: "Anonymous"

            // Initialize Messenger
            messenger = Messenger(
                context = this,
                transportManager = transportManager!!,
                messageStore = messageStore!!,
                profile = routingProfile!!,
                zoneManager = zoneManager!!,
                encounterExchange = encounterExchange!!,
                repository = repo,
                relayClient = relayClient
            ).apply { initialize(identity, repo.getMyFingerprint(), nickname) }
            
            safetyManager = SafetyManager(this, identity, repo.getMyFingerprint(), { sendEmergency(it) }) {
                zoneManager?.currentZone?.value
            }

            // Start all components
            transportManager?.start()
            encounterExchange?.start()
            messenger?.start()
            
            // Monitor state for notification updates
            startStatusMonitoring()
            startMessageNotifications()
            
            Log.d(TAG, "Mesh network started")
            
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start mesh", e)
            // Stops what started and leaves the service startable again
            stopMesh()
        } finally {
            if (wakeLock?.isHeld == true) {
                wakeLock?.release()
            }
        }
    }
    
    /**
     * Stop all mesh components.
     */
    private suspend fun stopMesh() {
        isRunning = false
        
        try {
            messenger?.stop()
            encounterExchange?.stop()
            transportManager?.stop()
            relayClient?.disconnect()
            zoneManager?.shutdown()
            routingProfile?.shutdown()
            persistentMessageStore?.shutdown()
            muleMode?.shutdown()
            safetyManager?.shutdown()
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping mesh", e)
        }
    }
    
    /**
     * Monitor status changes and update notification.
     */
    private fun startStatusMonitoring() {
        // Monitor connection status
        scope.launch {
            // A null messenger skips collection and ends this coroutine.
            messenger?.connectionStatus?.collect { status ->
                connectedPeers = when (status) {
                    ConnectionStatus.OFFLINE -> 0
                    ConnectionStatus.CONNECTING -> 0
                    ConnectionStatus.CONNECTED_LOCAL -> transportManager?.getAllConnections()?.size ?: 0
                    ConnectionStatus.CONNECTED_RELAY -> 1
                    // Relay counts as one peer on top of local links, so three BLE connections
                    // plus relay shows 4.
                    ConnectionStatus.CONNECTED_FULL -> 1 + (transportManager?.getAllConnections()?.size ?: 0)
                }
                updateNotification()
            }
        }
        
        // Monitor DTN status
        scope.launch {
            messenger?.dtnStatus?.collect { status ->
                carryingMessages = status.carryingCount
                updateNotification()
            }
        }
    }
    
    /** True while the chat screen is in front: its messages need no notification then. */
    @Volatile
    var chatInFront = false

    /**
     * Received alerts always notify (security channel); messages only while the chat screen is not
     * in front. The texts stay as plain as the channel names, to keep the disguise.
     */
    private fun startMessageNotifications() {
        val messenger = messenger ?: return
        scope.launch {
            messenger.emergencyAlerts.collect {
                notifyOn(CalcChatApplication.CHANNEL_SECURITY, CalcChatApplication.NOTIFICATION_ID_SECURITY, it.message)
            }
        }
        scope.launch {
            messenger.roomMessages().collect {
                if (!chatInFront) notifyOn(CalcChatApplication.CHANNEL_ROOM, CalcChatApplication.NOTIFICATION_ID_ROOM, "New reminder")
            }
        }
        scope.launch {
            messenger.directMessages.collect {
                if (!chatInFront) notifyOn(CalcChatApplication.CHANNEL_DM, CalcChatApplication.NOTIFICATION_ID_DM, "New update")
            }
        }
    }

    private fun notifyOn(channel: String, id: Int, text: String) {
        val open = PendingIntent.getActivity(this, id, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(this, channel)
            .setContentTitle(getString(com.galvitor.chat.R.string.app_name))
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        getSystemService(NotificationManager::class.java).notify(id, notification)
    }

    // ==================== HELPER METHODS ====================
    
    private fun getRepository(): ChatRepository? {
        if (chatRepository == null) {
            try {
                chatRepository = ChatRepository.getInstance()
            } catch (e: Exception) {
                Log.e(TAG, "ChatRepository not initialized", e)
                return null
            }
        }
        return chatRepository
    }
    
    private fun getIdentityFingerprint(): String {
        // Empty string when the repository is not available.
        return getRepository()?.getMyFingerprint() ?: ""
    }
    
    private fun signForRelay(message: String): String {
        return try {
            val repo = getRepository() ?: return ""
            // Blocking fetch of the identity key used to sign the relay message
            var identityKey: ByteArray? = null
            // The signChallenge callback is not a suspend function, so the key fetch blocks the
            // calling thread until it finishes.
            runBlocking {
                identityKey = repo.getIdentityKeyPair().privateKey
            }
            // Every failure path yields an empty string rather than throwing; the Base64 signature
            // uses NO_WRAP so it carries no line breaks.
            val privateKey = identityKey ?: return ""
            Base64.encodeToString(
                Ed25519.sign(message.toByteArray(Charsets.UTF_8), privateKey),
                Base64.NO_WRAP
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to sign for relay", e)
            ""
        }
    }
    
    // ==================== NOTIFICATION ====================
    
    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Mesh Network",
            NotificationManager.IMPORTANCE_LOW // Low importance = no sound, stays in shade
        ).apply {
            description = "Keeps mesh network active for message delivery"
            setShowBadge(false)
        }
        
        val notificationManager = getSystemService(NotificationManager::class.java)
        // Must exist before startForeground uses CHANNEL_ID; creating a channel whose ID already
        // exists does not add a second one.
        notificationManager.createNotificationChannel(channel)
    }
    
    private fun createNotification(): Notification {
        // Intent to open app when notification tapped
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions;
        // FLAG_UPDATE_CURRENT keeps a single PendingIntent for request code 0.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        
        val statusText = buildStatusText()
        
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("CalcChat Mesh Active")
            .setContentText(statusText)
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentIntent(pendingIntent)
            .setOngoing(true) // Can't be dismissed
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
    }
    
    private fun buildStatusText(): String {
        val parts = mutableListOf<String>()
        
        if (connectedPeers > 0) {
            // One peer gives "1 peer"; three peers carrying two messages gives "3 peers | Carrying
            // 2 msgs".
            parts.add("$connectedPeers peer${if (connectedPeers > 1) "s" else ""}")
        } else {
            // Zero peers, including while offline or connecting, shows "Scanning".
            parts.add("Scanning")
        }
        
        if (carryingMessages > 0) {
            parts.add("Carrying $carryingMessages msg${if (carryingMessages > 1) "s" else ""}")
        }
        
        return parts.joinToString(" | ")
    }
    
    private fun updateNotification() {
        val notificationManager = getSystemService(NotificationManager::class.java)
        // Reusing NOTIFICATION_ID replaces the foreground notification instead of posting a new
        // one.
        notificationManager.notify(NOTIFICATION_ID, createNotification())
    }
    
    // ==================== PUBLIC API ====================
    
    /**
     * Set the relay server URL.
     */
    fun setRelayUrl(url: String?) {
        // The transport settings hold the one relay URL; the relay transport reconnects its client
        TransportSettingsManager(this).updateRelayUrl(url ?: "")
        webSocketTransport?.setRelayUrl(url?.ifEmpty { null })
    }
    
    /**
     * The safety tools' messages: a DM to each recipient, a broadcast for area alerts.
     */
    private suspend fun sendEmergency(message: EmergencyMessage) {
        val messenger = messenger ?: return
        val recipient = message.recipientFingerprint
        if (recipient == null) {
            messenger.broadcastEmergency(EmergencyAlert("", message.senderFingerprint ?: "", message.message,
                EmergencyType.valueOf(message.type.name), message.targetZone ?: "", message.timestamp))
        } else {
            val contact = getRepository()?.getContactByFingerprint(recipient) ?: return
            messenger.sendDM(contact, "[${message.type}] ${message.message}")
        }
    }

    fun getSafetyManager(): SafetyManager? = safetyManager

    fun getRelayClient(): RelayClient? = relayClient

    fun getCurrentZone(): ZoneHierarchy? = zoneManager?.currentZone?.value

    private var helloListener: (suspend (ExchangeMessage.Hello, String) -> Unit)? = null

    /** HELLO key bundles from the exchange go to [listener] while it is set. */
    fun setHelloListener(listener: (suspend (ExchangeMessage.Hello, String) -> Unit)?) {
        helloListener = listener
        encounterExchange?.onHello = listener
    }

    /**
     * Force a sync with all connected peers.
     */
    fun forceSync() {
        scope.launch {
            messenger?.forceSync()
        }
    }
    
    /**
     * Get mesh statistics.
     */
    fun getStatistics(): MeshStatistics {
        return MeshStatistics(
            connectedPeers = connectedPeers,
            carryingMessages = carryingMessages,
            relayConnected = relayClient?.isCurrentlyConnected == true,
            exchangeStats = encounterExchange?.getStatistics()
        )
    }
}
