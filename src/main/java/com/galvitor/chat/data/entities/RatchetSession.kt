package com.galvitor.chat.data.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Ratchet session state for end-to-end encryption.
 * Stores state per contact for Double Ratchet.
 */
@Entity(tableName = "ratchet_sessions")
data class RatchetSession(
    @PrimaryKey
    val contactPublicKey: String,
    /** Our ratchet public key */
    val dhPublicKey: String,
    /** Our ratchet private key */
    val dhPrivateKey: String,
    /** Contact's ratchet public key */
    val remoteDhPublicKey: String?,
    /** Root key for deriving chain keys */
    val rootKey: String,
    /** Sending chain key */
    val sendChainKey: String?,
    /** Receiving chain key */
    val receiveChainKey: String?,
    /** Message counters */
    val sendMessageNumber: Int = 0,
    val receiveMessageNumber: Int = 0,
    val previousSendChainLength: Int = 0,
    /** Serialized skipped message keys */
    val skippedMessageKeys: String = "{}",
    /** Session creation timestamp */
    val createdAt: Long,
    /** Last activity timestamp */
    val lastMessageAt: Long,
    /** Whether we initiated the session */
    val isInitiator: Boolean
)
