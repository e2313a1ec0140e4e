package com.galvitor.chat.dtn

import com.galvitor.chat.zone.ZoneHash

/**
 * Información de mensajes pendientes por zona
 */
data class ZonePendingInfo(
    val zoneHash: ZoneHash,
    val messageCount: Int,
    val isSelected: Boolean
)
