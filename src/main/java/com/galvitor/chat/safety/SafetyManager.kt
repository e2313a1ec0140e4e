/*
 * Puts five safety modules behind one facade, and each module that sends anything is given a
 * callback into a private handler here. That handler builds an EmergencyMessage and passes it to
 * onSendEmergencyMessage. Module events and the outcomes of sends are merged into the single
 * events flow, fed by coroutines on one IO scope. Event forwarding starts from init, so collection
 * begins as soon as the object is built, and shutdown stops two modules before cancelling that
 * scope. Panic and dead-man sends handle errors per recipient, while tip and broadcast sends let
 * exceptions propagate to whoever invoked the callback.
 */
package com.galvitor.chat.safety

import android.content.Context
import android.util.Log
import com.galvitor.chat.crypto.X3DH
import com.galvitor.chat.zone.ZoneHierarchy
import java.security.NoSuchAlgorithmException
import java.util.Date
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * SafetyManager - Central coordinator for all safety features
 * Manages panic button, dead man's switch, proof-of-life, anonymous tips, and emergency broadcasts
 */
class SafetyManager(
    private val context: Context,
    private val identityKeyPair: X3DH.IdentityKeyPair,
    private val fingerprint: String,
    private val onSendEmergencyMessage: suspend (EmergencyMessage) -> Unit,
    private val getCurrentZone: () -> ZoneHierarchy?
) {
    companion object {
        private const val TAG = "SafetyManager"
    }

    /**
     * SupervisorJob keeps a failure in one launched coroutine, such as a single forwarder, from
     * cancelling the others on this scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // Events
    private val _events = MutableSharedFlow<SafetyEvent>(replay = 0, extraBufferCapacity = 64)
    /**
     * With replay 0, a collector sees only events emitted after it subscribes, and an event
     * emitted with no collector is lost. The buffer of 64 lets emit return at once until 64 events
     * are waiting on a slow collector, after which emit suspends.
     */
    val events: SharedFlow<SafetyEvent> = _events.asSharedFlow()

    // Feature modules
    val panicButton = PanicButton(context) { trigger -> sendPanicMessage(trigger) }
    /**
     * These callbacks send each module's trigger into the private handlers below, so all outgoing
     * traffic takes the same path through onSendEmergencyMessage.
     */
    val deadManSwitch = DeadManSwitch(context) { trigger -> sendDeadManMessage(trigger) }
    /**
     * Gets no send callback, so its tokens reach others only through what the caller of
     * generateProofOfLife does with the returned value.
     */
    val proofOfLife = ProofOfLife(identityKeyPair, fingerprint)
    val anonymousTip = AnonymousTip { tip -> sendAnonymousTip(tip) }
    val emergencyBroadcast = EmergencyBroadcast(context, fingerprint) { broadcast -> sendEmergencyBroadcast(broadcast) }

    /**
     * Kotlin runs property initialisers and init blocks in textual order, so this block must stay
     * below the module properties; placed above them, forwardEvents would read modules that are
     * still null.
     */
    init {
        // Forward events from modules
        forwardEvents()
    }

    // =====================
    // PANIC BUTTON
    // =====================

    /**
     * Start listening for panic gesture
     */
    fun startMonitoring() {
        panicButton.startMonitoring()
    }

    /**
     * Stop listening for panic gesture
     */
    fun stopMonitoring() {
        panicButton.stopMonitoring()
    }

    // =====================
    // PROOF OF LIFE
    // =====================

    /**
     * Generate a proof-of-life token to prove you're alive
     * Optionally include witnesses and a message
     */
    @Throws(NoSuchAlgorithmException::class)
    fun generateProofOfLife(
        witnesses: List<String> = emptyList(),
        message: String? = null
    ): ProofOfLifeToken {
        val token = proofOfLife.generate(witnesses, message)
        // The emit is launched rather than awaited because this function does not suspend, so a
        // collector may receive the event after the token has already been returned.
        scope.launch { _events.emit(SafetyEvent.ProofOfLifeGenerated(token)) }
        return token
    }

    /**
     * Verify someone else's proof-of-life token
     */
    @Throws(NoSuchAlgorithmException::class)
    fun verifyProofOfLife(token: ProofOfLifeToken, publicKey: ByteArray): Boolean {
        // Passes straight through and emits no event, whatever the result.
        return proofOfLife.verify(token, publicKey)
    }

    // =====================
    // ANONYMOUS TIPS
    // =====================

    /**
     * Send an anonymous tip
     * @return tip ID
     */
    fun sendAnonymousTip(
        recipientFingerprint: String,
        message: String,
        attachments: List<ByteArray>? = null
    ): String {
        // The module's own callback is the private one-argument overload further down; this public
        // overload only forwards the caller's arguments.
        return anonymousTip.sendTip(recipientFingerprint, message, attachments)
    }

    // =====================
    // EMERGENCY BROADCAST
    // =====================

    /**
     * Broadcast an emergency message to a zone
     */
    suspend fun broadcastEmergency(
        message: String,
        level: BroadcastLevel = BroadcastLevel.NEIGHBORHOOD
    ): String? {
        // The zone is looked up at call time, so the broadcast targets the current location rather
        // than a cached one.
        val zone = getCurrentZone()
        if (zone == null) {
            // The error is emitted directly because this function suspends, and the null return
            // tells the caller that nothing was broadcast.
            _events.emit(SafetyEvent.Error("Cannot broadcast without location"))
            return null
        }
        return emergencyBroadcast.broadcast(zone, message, level)
    }

    // =====================
    // DEAD MAN'S SWITCH
    // =====================

    /**
     * Manual check-in
     */
    fun checkIn() {
        deadManSwitch.checkIn()
        // Uses the same fire-and-forget emit as proof-of-life, so CheckedIn can arrive after
        // checkIn has returned.
        scope.launch { _events.emit(SafetyEvent.CheckedIn) }
    }

    /**
     * Configure panic button
     */
    fun configurePanic(config: PanicConfig) {
        panicButton.configure(config)
    }

    /**
     * Configure dead man's switch
     */
    fun configureDeadMan(config: DeadManConfig) {
        deadManSwitch.configure(config)
    }

    // =====================
    // PRIVATE HANDLERS
    // =====================

    private suspend fun sendPanicMessage(config: PanicConfig) {
        Log.w(TAG, "Sending PANIC message to ${config.recipients.size} recipients")

        // Get current location if enabled
        val zone = if (config.includeLocation) getCurrentZone() else null
        // This is empty when includeLocation is false or when no zone is known, and only the
        // neighbourhood part of the zone is written out.
        val locationStr = zone?.let { "Location: Zone ${it.neighborhood}" } ?: ""

        // For message "Help" with no location, the body is the header line, a blank line, "Help",
        // a blank line, then "Sent: " and the date. With a location, a blank line and the location
        // line come before the date as well.
        val fullMessage = buildString {
            appendLine("🚨 EMERGENCY PANIC ALERT 🚨")
            appendLine()
            append(config.message)
            if (locationStr.isNotEmpty()) {
                appendLine()
                appendLine()
                append(locationStr)
            }
            appendLine()
            appendLine()
            append("Sent: ${Date()}")
        }

        // Recipients are sent to one at a time. A send that throws is reported as an error and
        // the rest still go out; PanicSent counts those sent. An empty list reports a count of 0.
        var sent = 0
        config.recipients.forEach { recipient ->
            val msg = EmergencyMessage(
                type = EmergencyMessageType.PANIC,
                recipientFingerprint = recipient,
                message = fullMessage,
                senderFingerprint = fingerprint,
                timestamp = System.currentTimeMillis(),
                zone = zone
            )
            if (sendToRecipient(msg)) sent++
        }

        // For example, three recipients with one failed send give PanicSent(2) plus one Error
        // event.
        _events.emit(SafetyEvent.PanicSent(sent))
    }

    private suspend fun sendDeadManMessage(config: DeadManConfig) {
        Log.w(TAG, "Sending DEAD MAN'S SWITCH message to ${config.recipients.size} recipients")

        // Unlike a panic message, this one never carries a location, and its body states the
        // configured interval instead.
        val fullMessage = buildString {
            appendLine("\u26A0\uFE0F DEAD MAN'S SWITCH ACTIVATED \u26A0\uFE0F")
            appendLine()
            append(config.message)
            appendLine()
            appendLine()
            appendLine("This user has not checked in for ${config.intervalHours} hours.")
            appendLine()
            append("Sent: ${Date()}")
        }

        // The same rules as the panic loop apply: sends are sequential, a throw is reported and
        // the rest still go out, and the event counts those sent.
        var sent = 0
        config.recipients.forEach { recipient ->
            val msg = EmergencyMessage(
                type = EmergencyMessageType.DEAD_MAN_SWITCH,
                recipientFingerprint = recipient,
                message = fullMessage,
                senderFingerprint = fingerprint,
                timestamp = System.currentTimeMillis(),
                zone = null
            )
            if (sendToRecipient(msg)) sent++
        }

        _events.emit(SafetyEvent.DeadManTriggered(sent))
    }

    /** One recipient's message; false, with an error event, when sending it throws. */
    private suspend fun sendToRecipient(msg: EmergencyMessage): Boolean = try {
        onSendEmergencyMessage(msg)
        true
    } catch (e: Exception) {
        // Cancellation is rethrown so that cancelling the scope still stops the loop; if it were
        // swallowed, the remaining recipients would keep being sent to after shutdown.
        if (e is CancellationException) throw e
        Log.e(TAG, "Sending to ${msg.recipientFingerprint} failed", e)
        _events.emit(SafetyEvent.Error("Sending to ${msg.recipientFingerprint} failed"))
        false
    }

    private suspend fun sendAnonymousTip(tip: AnonymousTipMessage) {
        Log.d(TAG, "Sending anonymous tip to ${tip.recipientFingerprint}")

        val msg = EmergencyMessage(
            type = EmergencyMessageType.ANONYMOUS_TIP,
            recipientFingerprint = tip.recipientFingerprint,
            message = tip.message,
            senderFingerprint = null, // Anonymous
            timestamp = tip.timestamp,
            zone = null,
            attachments = tip.attachments
        )

        // There is no try here, so a failure propagates to whoever invoked the tip callback and no
        // Error event is emitted from this handler.
        onSendEmergencyMessage(msg)
    }

    private suspend fun sendEmergencyBroadcast(broadcast: EmergencyBroadcastMessage) {
        Log.d(TAG, "Sending emergency broadcast to zone ${broadcast.targetZone}")

        // This message has no single recipient, and its audience is described by targetZone.value
        // together with the broadcast level.
        val msg = EmergencyMessage(
            type = EmergencyMessageType.AREA_BROADCAST,
            recipientFingerprint = null, // Broadcast to all in zone
            message = broadcast.message,
            senderFingerprint = broadcast.senderFingerprint,
            timestamp = broadcast.timestamp,
            zone = null,
            targetZone = broadcast.targetZone.value,
            broadcastLevel = broadcast.level
        )

        onSendEmergencyMessage(msg)
        // BroadcastSent is emitted only after the send returns normally; if the send throws, this
        // line is skipped.
        _events.emit(SafetyEvent.BroadcastSent(broadcast.level))
    }

    private fun forwardEvents() {
        scope.launch {
            // Only the panic, dead-man and tip modules are collected here, and within each
            // collector any event type not matched falls to else and is dropped.
            panicButton.events.collect { event ->
                when (event) {
                    is PanicEvent.Triggered -> _events.emit(SafetyEvent.PanicTriggered(event.trigger))
                    is PanicEvent.BlockedByCooldown -> _events.emit(SafetyEvent.Error("Panic blocked by cooldown"))
                    is PanicEvent.NoRecipientsConfigured -> _events.emit(SafetyEvent.Error("No panic recipients configured"))
                    else -> {}
                }
            }
        }

        scope.launch {
            // The minutes remaining are passed through unchanged in the reminder event.
            deadManSwitch.events.collect { event ->
                when (event) {
                    is DeadManEvent.ReminderNeeded -> _events.emit(SafetyEvent.DeadManReminder(event.minutesRemaining))
                    is DeadManEvent.NoRecipientsConfigured -> _events.emit(SafetyEvent.Error("No dead man's switch recipients configured"))
                    else -> {}
                }
            }
        }

        scope.launch {
            anonymousTip.events.collect { event ->
                when (event) {
                    is AnonymousTipEvent.Sent -> _events.emit(SafetyEvent.TipSent(event.tipId))
                    is AnonymousTipEvent.Failed -> _events.emit(SafetyEvent.Error("Tip failed: ${event.reason}"))
                    else -> {}
                }
            }
        }
    }

    /**
     * Shutdown all components
     */
    fun shutdown() {
        panicButton.shutdown()
        anonymousTip.shutdown()
        // The scope is cancelled last so that the module shutdowns run first. A cancelled scope
        // cannot be restarted, so forwarders and launched emits stop for good and the manager is
        // not reusable afterwards.
        scope.cancel()
    }
}
