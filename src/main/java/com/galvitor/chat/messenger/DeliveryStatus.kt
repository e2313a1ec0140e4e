package com.galvitor.chat.messenger

/**
 * Estado de entrega de un mensaje
 */
enum class DeliveryStatus {
    SENDING,        // Enviando...
    SENT,           // Enviado
    DELIVERED,      // Entregado al destino
    /**
     * QUEUED_DTN comes after DELIVERED, so ordinal order does not follow delivery progress.
     */
    QUEUED_DTN,     // En cola para DTN
    FAILED          // Error al enviar
}
