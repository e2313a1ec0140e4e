package com.galvitor.chat.data.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Direct message exchanged with a contact, stored locally.
 */
@Entity(
    tableName = "direct_messages",
    indices = [Index("contactPublicKey"), Index("timestamp"), Index("contactPublicKey", "timestamp", unique = true)]
)
/**
 * The unique (contactPublicKey, timestamp) index rejects a second message for one contact with an
 * equal sent timestamp, even under a different id.
 */
data class DirectMessage(
    @PrimaryKey
    val id: String,
    val contactPublicKey: String,  // Foreign Key implicit
    val content: String,
    val timestamp: Long,           // Sent timestamp
    val receivedAt: Long,          // Received/Stored timestamp
    val status: MessageStatus = MessageStatus.PENDING,
    val isIncoming: Boolean,
    val replyToId: String? = null,
    @ColumnInfo(name = "isHidden")
    val isDeleted: Boolean = false,
    /** DirectMessageDao counts unread messages by this column: the opposite of isIncoming. */
    val isFromMe: Boolean = !isIncoming,
    val readAt: Long? = null
) {
    companion object {
        const val MAX_DMS_PER_CONTACT = 1024
    }
}
