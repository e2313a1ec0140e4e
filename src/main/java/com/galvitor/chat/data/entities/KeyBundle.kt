/*
 * Room entity holding the key set in a single row, whose id defaults to "primary": an identity key
 * pair, a signed pre-key with its signature and timestamp, and the one-time pre-keys, all stored
 * as strings. The signed pre-key private part is stored in column signedPreKey, and lastRotatedAt
 * is stored in updatedAt.
 */
package com.galvitor.chat.data.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Key Bundle - User's cryptographic keys
 */
@Entity(tableName = "key_bundle")
data class KeyBundle(
    @PrimaryKey
    val id: String = "primary",
    
    // Permanent identity key pair
    val identityPublicKey: String,
    val identityPrivateKey: String,
    
    // Signed pre-key
    val signedPreKeyPublic: String,
    @ColumnInfo(name = "signedPreKey")
    val signedPreKeyPrivate: String,
    val signedPreKeySignature: String,
    val signedPreKeyTimestamp: Long,
    
    // One-time pre-keys
    val oneTimePreKeys: String,
    
    val createdAt: Long,
    @ColumnInfo(name = "updatedAt")
    val lastRotatedAt: Long
) {
    /**
     * These values are not checked anywhere in this class, and the one-time pre-keys sit in one
     * string column, so no count is enforced here.
     */
    companion object {
        const val ONE_TIME_PRE_KEY_COUNT = 100
        const val SIGNED_PRE_KEY_ROTATION_DAYS = 7
    }
}
