package com.galvitor.chat.messenger

/**
 * Estado de custodia DTN
 */
data class DtnStatus(
    val carryingCount: Int,          // mensajes que custodio para otros
    val pendingForMe: Int,           // mensajes pendientes para mí
    val isExchanging: Boolean        // si hay intercambio DTN activo
)
