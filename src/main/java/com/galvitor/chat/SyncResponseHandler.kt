package com.galvitor.chat

/**
 * Puts one room message that the relay delivered on the open room's screen: decrypted with the
 * room key, once, in timestamp order. Runs on the UI thread (SyncResponseRunnable).
 */
object SyncResponseHandler {
    fun showRoomMessage(roomId: String, messageId: String, payload: String, timestamp: Long, activity: MainActivity) {
        if (activity.currentRoom?.id != roomId || activity.messages.any { it.id == messageId }) return
        val text = activity.decrypt(payload) ?: return
        // The relay frame names no nickname; the Messenger's copy of the message, saved by
        // ReceivedMessageSaver, carries it
        activity.messages.add(MainActivity.ChatMessage(messageId, text, "", false, MainActivity.MessageStatus.DELIVERED, timestamp))
        activity.messages.sortWith(MessageTimestampComparator())
        activity.renderMessages()
    }
}
