/*
 * Saves an outgoing message under the room keyed by this device's fingerprint, mapping the
 * in-memory status to the stored one; any failure is only logged.
 */
package com.galvitor.chat

import android.util.Log
import com.galvitor.chat.data.entities.MessageStatus

internal suspend fun MainActivity.persistSentMessage(message: MainActivity.ChatMessage, text: String) {
    try {
        // Only SENT is stored as SENT; DELIVERED and every other status start as PENDING.
        val dbStatus = when (message.status) {
            MainActivity.MessageStatus.SENT -> MessageStatus.SENT
            else -> MessageStatus.PENDING
        }
        val consistentRoomId = "room_$fingerprint"
        chatRepository?.saveSentMessage(consistentRoomId, text, dbStatus, message.id)
        // A receipt that came before the row was saved
        if (message.status == MainActivity.MessageStatus.DELIVERED) chatRepository?.updateMessageStatus(message.id, MessageStatus.DELIVERED)
    } catch (e: Exception) {
        Log.e("CalcChat", "Failed to persist message", e)
    }
}
