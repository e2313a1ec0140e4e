package com.galvitor.chat.data.entities

/**
 * Default createdAt and expiresAt read the clock separately, so their gap may exceed
 * DEFAULT_TTL_MS slightly.
 */
data class PendingMessage(
    val id: String,
    
    val targetFingerprint: String,
    
    val packetData: String,
    
    val packetType: String,
    
    val createdAt: Long = System.currentTimeMillis(),
    
    val expiresAt: Long = System.currentTimeMillis() + DEFAULT_TTL_MS,
    
    val deliveryAttempts: Int = 0,
    
    val lastAttemptAt: Long? = null,
    
    val delivered: Boolean = false,
    
    val deliveredAt: Long? = null,
    
    val roomId: String? = null
) {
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
        // Delays run 5 s, 10 s, 20 s and so on, reaching 320 s from six attempts onward.
        val backoffIndex = deliveryAttempts.coerceAtMost(6)
        return RETRY_DELAY_BASE_MS * (1 shl backoffIndex)
    }
    
    companion object {
        const val DEFAULT_TTL_MS = 7L * 24 * 60 * 60 * 1000
        const val MAX_DELIVERY_ATTEMPTS = 10
        const val RETRY_DELAY_BASE_MS = 5000L
    }
}
