package com.galvitor.chat.safety

/**
 * Anonymous tip message addressed to a recipient identified by fingerprint.
 */
data class AnonymousTipMessage(
    val id: String,
    val recipientFingerprint: String,
    val message: String,
    val attachments: List<ByteArray>?,
    val timestamp: Long
)
