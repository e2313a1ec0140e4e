/*
 * Defines one row of chat_rooms, keyed by the string id; the ColumnInfo names are the column names
 * that the RoomDao queries use. Counters, timestamps and flags have defaults, so a new room needs
 * only id, name, the passphrase fields and createdAt. RoomDao then changes most of the other
 * columns in place by id.
 */
package com.galvitor.chat.data.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room stores Boolean fields as integers, which is why RoomDao filters on is_archived = 0 or 1.
 */
@Entity(tableName = "chat_rooms")
data class ChatRoom(
    @PrimaryKey
    val id: String,
    val name: String,
    @ColumnInfo(name = "passphrase_hash")
    val passphraseHash: String,
    @ColumnInfo(name = "encrypted_passphrase")
    val encryptedPassphrase: String,
    @ColumnInfo(name = "creator_fingerprint")
    val creatorFingerprint: String? = null,
    @ColumnInfo(name = "creator_signature")
    val creatorSignature: String? = null,
    @ColumnInfo(name = "created_at")
    val createdAt: Long,
    @ColumnInfo(name = "last_message_at")
    val lastMessageAt: Long = 0,
    @ColumnInfo(name = "last_opened_at")
    val lastOpenedAt: Long = 0,
    @ColumnInfo(name = "total_message_count")
    val totalMessageCount: Int = 0,
    @ColumnInfo(name = "unread_count")
    val unreadCount: Int = 0,
    @ColumnInfo(name = "allow_name_edits")
    val allowNameEdits: Boolean = true,
    @ColumnInfo(name = "allow_pin_edits")
    val allowPinEdits: Boolean = true,
    @ColumnInfo(name = "pinned_message_id")
    val pinnedMessageId: String? = null,
    @ColumnInfo(name = "is_archived")
    val isArchived: Boolean = false,
    @ColumnInfo(name = "sort_order")
    val sortOrder: Int = 0,
    @ColumnInfo(name = "my_nickname")
    val myNickname: String = ""
)
