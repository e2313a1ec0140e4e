package com.galvitor.chat.data.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Contact stored in local database.
 */
@Entity(tableName = "contacts")
data class Contact(
    @PrimaryKey
    @ColumnInfo(name = "publicKeyClean")
    val publicKey: String,
    val nickname: String,
    val colorHash: String,
    @ColumnInfo(name = "keyFingerprint")
    val fingerprint: String,
    
    // Cryptographic identity
    @ColumnInfo(name = "identityKeyClean")
    val identityKey: String,
    val signedPreKey: String,
    val preKeySignature: String,
    val oneTimePreKey: String? = null,
    
    // First encounter info
    val firstSeenInRoom: String,   // Room ID where first seen
    val firstSeenAt: Long,
    val lastSeenAt: Long,
    val lastMessageAt: Long = 0,   // Last message timestamp
    
    // Verification
    val isVerified: Boolean = false,
    val verifiedAt: Long? = null,
    @ColumnInfo(name = "verificationMethod")
    val safetyNumber: String? = null,
    
    // Status
    val isBlocked: Boolean = false,
    val isFavorite: Boolean = false,
    val notes: String? = null,
    val customName: String? = null
)
