package com.galvitor.chat.data.entities

/**
 * Defaults yield an unedited, undeleted CHAT message in PENDING status, not marked mine; callers
 * must supply both timestamps.
 */
data class Message(
    val id: String,
    val roomId: String,
    val senderNickname: String,
    val senderColorHash: String,
    val senderFingerprint: String,
    val content: String,
    val compressedSize: Int = 0,
    val timestamp: Long,
    val receivedAt: Long,
    val type: MessageType = MessageType.CHAT,
    val status: MessageStatus = MessageStatus.PENDING,
    val isMine: Boolean = false,
    val replyToId: String? = null,
    val editedAt: Long? = null,
    val isDeleted: Boolean = false,
    val metadata: String? = null
) {
    companion object {
        const val MAX_MESSAGES_PER_ROOM = 4096
    }
}
