/*
 * Persists a decrypted incoming message and records its sender as a contact. run saves the message
 * under a room id built from the activity's own fingerprint, then registers the sender when a
 * fingerprint is present; failures are logged, not thrown.
 */
package com.galvitor.chat

import android.util.Log

class ReceivedMessageSaver(
    private val activity: MainActivity,
    private val messageId: String,
    private val decrypted: String,
    private val senderNickname: String,
    private val senderFingerprint: String,
    private val timestamp: Long
) {
    suspend fun run() {
        try {
            // Use consistent room ID for saving
            val saveRoomId = "room_${activity.fingerprint}"
            activity.chatRepository?.saveReceivedMessage(
                roomId = saveRoomId,
                messageId = messageId,
                content = decrypted,
                senderNickname = senderNickname,
                senderFingerprint = senderFingerprint,
                timestamp = timestamp
            )
            // Messages without a sender fingerprint are saved but add no contact.
            if (senderFingerprint.isNotEmpty()) {
                activity.discoverContact(senderNickname, senderFingerprint, saveRoomId)
            }
        } catch (e: Exception) {
            Log.e("CalcChat", "Failed to persist received message", e)
        }
    }
}
