/*
 * Immutable record of an emergency broadcast aimed at a zone, carrying its own expiry time in
 * milliseconds.
 */
package com.galvitor.chat.safety

import com.galvitor.chat.dtn.Priority
import com.galvitor.chat.zone.ZoneHash

data class EmergencyBroadcastMessage(
    val id: String,
    val senderFingerprint: String,
    val targetZone: ZoneHash,
    val level: BroadcastLevel,
    val message: String,
    val timestamp: Long,
    val expiresAt: Long,
    val priority: Priority,
) {
    /**
     * Recomputed on each read from the system clock; a time equal to expiresAt still counts as
     * live.
     */
    val isExpired: Boolean get() = System.currentTimeMillis() > expiresAt
}
