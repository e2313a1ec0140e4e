package com.galvitor.chat.dtn

/**
 * Cleanup rate limit map: remove expired entries, keeping keys that end in "_errors".
 */
internal class CleanupRateLimitExpiry(private val expiry: Long) : (Map.Entry<String, Long>) -> Boolean {
    /**
     * Keys ending in "_errors" are never removed here, however old their value.
     */
    override fun invoke(it: Map.Entry<String, Long>): Boolean = it.value < expiry && !it.key.endsWith("_errors")
}
