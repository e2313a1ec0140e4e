package com.galvitor.chat.messenger

/**
 * Actualización de estado de entrega
 */
data class DeliveryUpdate(
    val messageId: String,
    val status: DeliveryStatus
)
