/*
 * Room entity for the pending_messages table, holding one serialized packet queued for delivery to
 * a target fingerprint and optionally tied to a room. shouldRetry and getRetryDelay work only from
 * the row's own delivered flag, expiresAt and deliveryAttempts. Because every field is immutable,
 * recording an attempt means storing a copy with a higher count.
 */
package com.galvitor.chat.data.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "pending_messages")
data class PendingMessage(
    @PrimaryKey
    @ColumnInfo(name = "message_id")
    val id: String,
    
    @ColumnInfo(name = "target_fingerprint")
    
    val targetFingerprint: String,
    
    @ColumnInfo(name = "packet_data")
    
    val packetData: String,
    
    @ColumnInfo(name = "packet_type")
    
    val packetType: String,
    
    @ColumnInfo(name = "created_at")
    
    val createdAt: Long = System.currentTimeMillis(),
    
    @ColumnInfo(name = "expires_at")
    
    val expiresAt: Long = System.currentTimeMillis() + DEFAULT_TTL_MS,
    
    @ColumnInfo(name = "attempts")
    
    val deliveryAttempts: Int = 0,
    
    @ColumnInfo(name = "last_attempt_at")
    
    val lastAttemptAt: Long? = null,
    
    val delivered: Boolean = false,
    
    @ColumnInfo(name = "delivered_at")
    
    val deliveredAt: Long? = null,
    
    @ColumnInfo(name = "room_id")
    
    val roomId: String? = null
) {
    /**
     * Compares against wall-clock time, so a row with default timestamps expires seven days after
     * it is constructed.
     */
    val isExpired: Boolean
        get() = System.currentTimeMillis() > expiresAt
    
    fun shouldRetry(): Boolean {
        if (delivered) return false
        if (isExpired) return false
        if (deliveryAttempts >= MAX_DELIVERY_ATTEMPTS) return false
        return true
    }
    
    // Exponential backoff, capped at 2^6 times the base delay
    fun getRetryDelay(): Long {
        // With the 5000 ms base, 0 attempts gives 5000 ms, 3 attempts give 40000 ms, and 6 or more
        // give 320000 ms.
        val backoffIndex = deliveryAttempts.coerceAtMost(6)
        return RETRY_DELAY_BASE_MS * (1 shl backoffIndex)
    }
    
    companion object {
        const val DEFAULT_TTL_MS = 7L * 24 * 60 * 60 * 1000
        const val MAX_DELIVERY_ATTEMPTS = 10
        const val RETRY_DELAY_BASE_MS = 5000L
    }
}
