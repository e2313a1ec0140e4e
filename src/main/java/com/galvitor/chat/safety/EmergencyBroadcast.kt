/*
 * Sends a user-written emergency message to one zone of a ZoneHierarchy and throttles how often
 * that can happen, with the limits kept in SharedPreferences. broadcast first checks the rate
 * limit, then validates the text. It then builds a message that expires after seven days, hands it
 * to the injected onBroadcast callback, and only after that succeeds records the send and updates
 * recentBroadcasts. Every outcome of a call is reported as one event on events. The rate state is
 * two stored values: the time of the last send and the number of sends in that UTC day.
 */
package com.galvitor.chat.safety

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.galvitor.chat.dtn.Priority
import com.galvitor.chat.zone.ZoneHierarchy
import java.util.UUID
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

class EmergencyBroadcast(
    private val context: Context,
    private val senderFingerprint: String,
    private val onBroadcast: suspend (EmergencyBroadcastMessage) -> Unit
) {
    companion object {
        private const val TAG = "EmergencyBroadcast"
        private const val PREFS_NAME = "emergency_broadcast"
        private const val KEY_LAST_BROADCAST = "last_broadcast"
        private const val KEY_BROADCAST_COUNT = "broadcast_count"
        /**
         * One hour, measured from the last recorded send.
         */
        private const val MIN_INTERVAL_MS = 60 * 60 * 1000L
        private const val TTL_DAYS = 7
        private const val MAX_MESSAGE_LENGTH = 1000
        private const val MAX_BROADCASTS_PER_DAY = 3
    }
    
    /**
     * Persisted, so the hourly gap and daily cap still apply after the app restarts.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    
    /**
     * With no replay, events emitted while nothing collects are dropped. The buffer of 16 lets
     * emit return at once for slow collectors until it fills.
     */
    private val _events = MutableSharedFlow<EmergencyBroadcastEvent>(extraBufferCapacity = 16)
    val events: SharedFlow<EmergencyBroadcastEvent> = _events.asSharedFlow()
    
    private val _recentBroadcasts = MutableStateFlow<List<EmergencyBroadcastMessage>>(emptyList())
    val recentBroadcasts: StateFlow<List<EmergencyBroadcastMessage>> = _recentBroadcasts.asStateFlow()
    
    suspend fun broadcast(
        area: ZoneHierarchy,
        message: String,
        level: BroadcastLevel = BroadcastLevel.NEIGHBORHOOD
    ): String? {
        // The rate check comes before validation, so a rate-limited caller gets RateLimited even
        // for blank text. Every failure path returns null.
        if (!canBroadcast()) {
            Log.w(TAG, "Emergency broadcast rate limited")
            _events.emit(EmergencyBroadcastEvent.RateLimited(getTimeUntilNextBroadcast()))
            return null
        }
        
        if (message.isBlank()) {
            _events.emit(EmergencyBroadcastEvent.InvalidMessage("Message cannot be empty"))
            return null
        }
        
        if (message.length > MAX_MESSAGE_LENGTH) {
            _events.emit(EmergencyBroadcastEvent.InvalidMessage("Message too long (max ${MAX_MESSAGE_LENGTH} chars)"))
            return null
        }
        
        val broadcastId = UUID.randomUUID().toString()
        val now = System.currentTimeMillis()
        
        // Only the zone field matching level is sent; the other two are ignored.
        val targetZone = when (level) {
            BroadcastLevel.METRO -> area.metro
            BroadcastLevel.DISTRICT -> area.district
            BroadcastLevel.NEIGHBORHOOD -> area.neighborhood
        }
        
        val broadcastMessage = EmergencyBroadcastMessage(
            id = broadcastId,
            senderFingerprint = senderFingerprint,
            targetZone = targetZone,
            level = level,
            message = message,
            timestamp = now,
            expiresAt = now + (TTL_DAYS * 24 * 60 * 60 * 1000L),
            priority = Priority.EMERGENCY
        )
        
        try {
            // recordBroadcast runs only after onBroadcast returns, so a callback that throws uses
            // up no quota and leaves recentBroadcasts unchanged.
            onBroadcast(broadcastMessage)
            recordBroadcast()
            
            // Kept in memory only and capped at ten: an eleventh send drops the oldest.
            _recentBroadcasts.value = (_recentBroadcasts.value + broadcastMessage).takeLast(10)
            
            Log.d(TAG, "Emergency broadcast $broadcastId sent to $targetZone")
            _events.emit(EmergencyBroadcastEvent.Sent(broadcastId, level))
            
            return broadcastId
        } catch (e: Exception) {
            Log.e(TAG, "Failed to send emergency broadcast", e)
            _events.emit(EmergencyBroadcastEvent.Failed(e.message ?: "Unknown error"))
            return null
        }
    }
    
    /**
     * Both gates must pass: at least an hour since the last send, and fewer than three sends
     * today. With nothing stored, lastBroadcast is 0, so the gap passes.
     */
    fun canBroadcast(): Boolean {
        val lastBroadcast = prefs.getLong(KEY_LAST_BROADCAST, 0L)
        val now = System.currentTimeMillis()
        
        if (now - lastBroadcast < MIN_INTERVAL_MS) {
            return false
        }
        
        return getDailyBroadcastCount() < MAX_BROADCASTS_PER_DAY
    }
    
    /**
     * Reflects only the hourly gap, not the daily cap. For example, last send 10:00 and now 10:20
     * gives 2,400,000 ms.
     */
    fun getTimeUntilNextBroadcast(): Long {
        val lastBroadcast = prefs.getLong(KEY_LAST_BROADCAST, 0L)
        val nextAllowed = lastBroadcast + MIN_INTERVAL_MS
        return (nextAllowed - System.currentTimeMillis()).coerceAtLeast(0)
    }
    
    fun getDailyBroadcastCount(): Int {
        val lastBroadcast = prefs.getLong(KEY_LAST_BROADCAST, 0L)
        val count = prefs.getInt(KEY_BROADCAST_COUNT, 0)
        
        // Integer division of epoch millis by 86,400,000 gives the UTC day number. The stored
        // count counts only if the last send fell on the current day.
        val lastDay = lastBroadcast / (24 * 60 * 60 * 1000)
        val currentDay = System.currentTimeMillis() / (24 * 60 * 60 * 1000)
        
        return if (lastDay == currentDay) count else 0
    }
    
    fun getRemainingBroadcasts(): Int {
        return (MAX_BROADCASTS_PER_DAY - getDailyBroadcastCount()).coerceAtLeast(0)
    }
    
    /**
     * Restarts the count at 1 on a new UTC day. apply updates the in-memory prefs at once and
     * writes to disk in the background, so the next canBroadcast sees the new values.
     */
    private fun recordBroadcast() {
        val now = System.currentTimeMillis()
        val lastBroadcast = prefs.getLong(KEY_LAST_BROADCAST, 0L)
        
        val lastDay = lastBroadcast / (24 * 60 * 60 * 1000)
        val currentDay = now / (24 * 60 * 60 * 1000)
        
        val newCount = if (lastDay == currentDay) {
            prefs.getInt(KEY_BROADCAST_COUNT, 0) + 1
        } else {
            1
        }
        
        prefs.edit()
            .putLong(KEY_LAST_BROADCAST, now)
            .putInt(KEY_BROADCAST_COUNT, newCount)
            .apply()
    }
}
