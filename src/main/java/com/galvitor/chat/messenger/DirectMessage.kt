/*
 * Immutable record of one message exchanged with a contact, tagged with the contact's fingerprint.
 */
package com.galvitor.chat.messenger

import com.galvitor.chat.data.entities.MessageStatus

/**
 * Equality compares every field, unlike StoredMessage, which compares only id.
 */
data class DirectMessage(
    val id: String,
    val contactFingerprint: String,
    val content: String,
    val timestamp: Long,
    val isIncoming: Boolean,
    val status: MessageStatus
)
