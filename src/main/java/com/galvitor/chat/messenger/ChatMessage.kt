package com.galvitor.chat.messenger

/**
 * Mensaje de chat
 */
data class ChatMessage(
    val id: String,
    val content: String,
    val senderNickname: String,
    val senderFingerprint: String,   // fingerprint del remitente
    val timestamp: Long,
    val isIncoming: Boolean,
    val status: DeliveryStatus       // Estado del mensaje
)
