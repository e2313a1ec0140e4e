/*
 * Summarizes a StoredMessage as its id, destination zone, priority, creation time and payload
 * length, leaving the payload bytes themselves out of the entry.
 */
package com.galvitor.chat.dtn

import com.galvitor.chat.zone.ZoneHash

/**
 * Lightweight message metadata for a manifest
 */
data class MessageManifestEntry(
    val id: String,
    val destMetro: ZoneHash,
    val priority: Priority,
    val sizeBytes: Int,
    val createdAt: Long
) {
    companion object {
        /**
         * Create manifest entry from stored message
         */
        fun fromStoredMessage(msg: StoredMessage): MessageManifestEntry {
            // sizeBytes counts only the payload array, so a 500-byte payload gives 500.
            return MessageManifestEntry(
                id = msg.id,
                destMetro = msg.destMetro,
                priority = msg.priority,
                sizeBytes = msg.payload.size,
                createdAt = msg.createdAt
            )
        }
    }
}
