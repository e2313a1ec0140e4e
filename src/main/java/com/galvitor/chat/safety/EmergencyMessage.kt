/*
 * Immutable record of one emergency message whose kind is set by type; sender, recipient, zone,
 * attachments and broadcast fields may be null.
 */
package com.galvitor.chat.safety

import com.galvitor.chat.zone.ZoneHierarchy

data class EmergencyMessage(
    val type: EmergencyMessageType,
    val recipientFingerprint: String?,
    val message: String,
    val senderFingerprint: String?,
    val timestamp: Long,
    val zone: ZoneHierarchy?,
    val attachments: List<ByteArray>? = null,
    val targetZone: String? = null,
    val broadcastLevel: BroadcastLevel? = null,
)
