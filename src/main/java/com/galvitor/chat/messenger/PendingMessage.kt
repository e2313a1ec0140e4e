package com.galvitor.chat.messenger

/**
 * Represents a pending message in the outbox
 */
data class PendingMessage(
    val id: String,
    val type: MessageType,
    val roomId: String? = null,
    val contactFingerprint: String? = null,
    val content: String,
    val timestamp: Long,
    val status: DeliveryStatus
)
