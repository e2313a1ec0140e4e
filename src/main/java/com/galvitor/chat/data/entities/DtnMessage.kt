/*
 * Room entity for one store-and-forward message: destination fields, opaque payload bytes, a
 * priority code with creation and expiry times, delivery timestamps and routing counters. Several
 * properties map to columns with different names through ColumnInfo, so queries must use the
 * column names. The companion maps priority codes to lifetimes in hours, while expiry checks
 * compare expiresAt with the device clock each time they are called.
 */
package com.galvitor.chat.data.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * DTN (Delay-Tolerant Networking) Message
 */
@Entity(tableName = "dtn_messages")
data class DtnMessage(
    @PrimaryKey
    val id: String,
    
    // Destination
    @ColumnInfo(name = "messageFingerprint")
    val destFingerprint: String,
    @ColumnInfo(name = "metroHash")
    val destMetro: String,
    
    // Payload
    val routingHintBlob: ByteArray,
    @ColumnInfo(name = "encryptedPayload")
    val payload: ByteArray,
    
    // Priority & TTL
    val priority: Int, // 0=EMERGENCY (7d), 1=URGENT (3d), 2=NORMAL (2d), 3=LOW (12h)
    @ColumnInfo(name = "timestamp")
    val createdAt: Long,
    val expiresAt: Long,
    
    // Delivery tracking
    val pickedUpAt: Long?,
    val deliveredAt: Long? = null,
    @ColumnInfo(name = "recipientConfirmedAt")
    val deliveryConfirmedAt: Long? = null,
    
    // Routing metadata
    val hopsRemaining: Int = 10,
    val carrierCount: Int = 1,
    @ColumnInfo(name = "confidenceScore")
    val priorityScore: Float = 0f,
    val receivedAt: Long = System.currentTimeMillis()
) {
    companion object {
        const val PRIORITY_EMERGENCY = 0
        const val PRIORITY_URGENT = 1
        const val PRIORITY_NORMAL = 2
        const val PRIORITY_LOW = 3
        
        /**
         * Codes outside 0 to 3 fall back to 48 hours, the same as NORMAL, so priority 7 yields 48.
         * This only returns hours and does not set expiresAt.
         */
        fun getTtlHours(priority: Int): Int {
            return when (priority) {
                PRIORITY_EMERGENCY -> 168 // 7 days
                PRIORITY_URGENT -> 72 // 3 days
                PRIORITY_NORMAL -> 48 // 2 days
                PRIORITY_LOW -> 12 // 12 hours
                else -> 48
            }
        }
    }
    
    /**
     * Get estimated message size in bytes
     */
    fun getSizeBytes(): Int {
        // String lengths count characters, not encoded bytes, and a fixed 100 is added; a 500-byte
        // payload, a 20-byte hint and strings of 36, 64 and 8 characters give 728.
        return payload.size + routingHintBlob.size + 
               id.length + destFingerprint.length + destMetro.length + 
               100 // Overhead
    }
    
    /**
     * Check if message is expired
     */
    fun isExpired(): Boolean {
        // The comparison is strict, so a message is still live at exactly expiresAt.
        return System.currentTimeMillis() > expiresAt
    }
    
    /**
     * Check if should be forwarded (hops remaining > 0 and not expired)
     */
    fun canForward(): Boolean {
        // Both conditions must hold, so zero hops blocks forwarding even before expiry.
        return hopsRemaining > 0 && !isExpired()
    }
    
    /**
     * Identity rests on id alone, so copies with different hop counts or timestamps compare equal,
     * and the ByteArray fields are never compared.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as DtnMessage

        return id == other.id
    }

    /**
     * This hashes id alone to match equals.
     */
    override fun hashCode(): Int {
        return id.hashCode()
    }
}
