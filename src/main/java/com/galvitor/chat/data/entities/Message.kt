/*
 * Room entity for the messages table, one row per chat message keyed by its string id, holding
 * sender identity, content, timing, kind and delivery status.
 */
package com.galvitor.chat.data.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The isMine and isDeleted properties are stored in columns named isFromMe and isHidden, so raw
 * queries must use those column names.
 */
@Entity(tableName = "messages")
data class Message(
    @PrimaryKey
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
    @ColumnInfo(name = "isFromMe")
    val isMine: Boolean = false,
    val replyToId: String? = null,
    val editedAt: Long? = null,
    @ColumnInfo(name = "isHidden")
    val isDeleted: Boolean = false,
    val readAt: Long? = null,
    val metadata: String? = null
) {
    companion object {
        const val MAX_MESSAGES_PER_ROOM = 4096
    }
}
