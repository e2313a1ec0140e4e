package com.galvitor.chat.safety

import android.util.Log
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * Anonymous Tip — hands messages to a send callback after a random 1–10 minute delay.
 *
 * Usage:
 * 1. Call sendTip(...) — returns a tipId that tracks the pending tip.
 * 2. Subscribe to [events] to observe status changes.
 * 3. Call cancelTip(tipId) before the delay expires to abort.
 */
class AnonymousTip(
    private val onSendTip: suspend (AnonymousTipMessage) -> Unit
) {
    companion object {
        private const val TAG = "AnonymousTip"
        /** Minimum delay in milliseconds (1 minute). */
        private const val MIN_DELAY_MS = 60_000L
        /** Maximum delay in milliseconds (10 minutes). */
        private const val MAX_DELAY_MS = 600_000L
    }

    /**
     * SupervisorJob keeps one failing tip from cancelling the other pending tips.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val random = SecureRandom()

    // Maps tipId → the running Job so it can be cancelled.
    private val pendingTips = ConcurrentHashMap<String, Job>()

    /**
     * The extra buffer lets emit return without waiting for up to 16 events when collectors lag.
     * With no subscriber, events are dropped.
     */
    private val _events = MutableSharedFlow<AnonymousTipEvent>(extraBufferCapacity = 16)
    /** SharedFlow of tip lifecycle events. */
    val events: SharedFlow<AnonymousTipEvent> = _events.asSharedFlow()

    /**
     * Schedule an anonymous tip for delivery after a random 1–10 minute delay.
     *
     * @param recipientFingerprint  Fingerprint of the recipient.
     * @param message               Plain-text message content.
     * @param attachments           Optional list of file byte arrays to attach.
     * @return A unique [tipId] that can be used to cancel or track this tip.
     */
    fun sendTip(
        recipientFingerprint: String,
        message: String,
        attachments: List<ByteArray>? = null
    ): String {
        val tipId = UUID.randomUUID().toString()
        val delayMs = randomDelay()

        Log.d(TAG, "Scheduling anonymous tip $tipId with ${delayMs / 1_000}s delay")

        val job = scope.launch {
            try {
                // Emit scheduled event with the assigned delay
                _events.emit(AnonymousTipEvent.Scheduled(tipId, delayMs))

                delay(delayMs)

                _events.emit(AnonymousTipEvent.Sending(tipId))

                onSendTip(
                    AnonymousTipMessage(
                        tipId,
                        recipientFingerprint,
                        message,
                        attachments,
                        System.currentTimeMillis()
                    )
                )

                _events.emit(AnonymousTipEvent.Sent(tipId))
                Log.d(TAG, "Anonymous tip $tipId sent successfully")

            } catch (e: CancellationException) {
                Log.d(TAG, "Anonymous tip $tipId cancelled")
                _events.emit(AnonymousTipEvent.Cancelled(tipId))
            } catch (e: Exception) {
                Log.e(TAG, "Failed to send anonymous tip $tipId", e)
                _events.emit(AnonymousTipEvent.Failed(tipId, e.message ?: "Unknown error"))
            } finally {
                // Runs on every outcome, so getPendingCount drops once a tip is sent, fails or is
                // cancelled.
                pendingTips.remove(tipId)
            }
        }

        pendingTips[tipId] = job
        return tipId
    }

    /**
     * Cancel a pending tip before it is delivered.
     *
     * @param tipId The ID returned by [sendTip].
     * @return true if the tip was found and cancelled, false if unknown (already sent or invalid ID).
     */
    fun cancelTip(tipId: String): Boolean {
        val job = pendingTips[tipId] ?: return false
        job.cancel()
        // Removed here as well, because the job's finally block runs later on another thread.
        pendingTips.remove(tipId)
        return true
    }

    /**
     * Get the count of tips waiting to be sent.
     */
    fun getPendingCount(): Int = pendingTips.size

    /**
     * Cancel all pending tips.
     */
    fun cancelAll() {
        pendingTips.values.forEach { it.cancel() }
        pendingTips.clear()
    }

    /**
     * Release all resources held by this manager.
     * The instance cannot be reused after calling shutdown().
     */
    fun shutdown() {
        cancelAll()
        scope.cancel()
    }

    /** Generate a cryptographically random delay between 1 and 10 minutes. */
    private fun randomDelay(): Long {
        val range = MAX_DELAY_MS - MIN_DELAY_MS
        // nextDouble() is in [0, 1), so the delay runs from 60_000 ms up to just under 600_000 ms.
        // For example, 0.5 gives 60_000 + 270_000 = 330_000 ms, which is logged as 330s.
        return MIN_DELAY_MS + (random.nextDouble() * range).toLong()
    }
}
