package com.galvitor.chat.dtn

/**
 * Cleanup blacklist: remove expired entries.
 */
internal class CleanupBlacklistExpiry(private val expiry: Long) : (Map.Entry<String, Long>) -> Boolean {
    /**
     * True means remove: only values strictly below expiry go, so equal survives.
     */
    override fun invoke(it: Map.Entry<String, Long>): Boolean = it.value < expiry
}
