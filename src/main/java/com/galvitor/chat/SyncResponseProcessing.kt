/*
 * Handles a sync response by walking the messages array. Messages already stored, sent from this
 * device's own fingerprint, or failing to decrypt are skipped. Each remaining message is saved,
 * counted and inserted into the in-memory list on the UI thread. When any message arrived, the
 * list is redrawn and a toast shows the count. When hasMore is set and oldest is positive, another
 * request asks for the next 100 messages before oldest. Any exception, including a missing JSON
 * field, stops the rest of the batch and is only logged.
 */
package com.galvitor.chat

import android.util.Log
import android.widget.Toast
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray

internal suspend fun MainActivity.processSyncResponse(
    messagesArray: JSONArray,
    newMessagesCount: AtomicInteger,
    hasMore: Boolean,
    oldest: Long
) {
    try {
        for (i in 0 until messagesArray.length()) {
            val msgJson = messagesArray.getJSONObject(i)
            val msgId = msgJson.getString("id")
            val from = msgJson.getString("from")
            val fp = msgJson.getString("fp")
            val ts = msgJson.getLong("ts")
            val enc = msgJson.getString("p")

            val exists = chatRepository?.messageExists(msgId)
                ?: false

            // Skip known messages, own messages and anything that fails to decrypt
            val text = if (!exists && fp != fingerprint) decrypt(enc) else null
            if (text == null) continue

            chatRepository?.saveReceivedMessage(
                roomId = "room_$fingerprint",
                messageId = msgId,
                content = text,
                senderNickname = from,
                senderFingerprint = fp,
                timestamp = ts
            )

            val msg = MainActivity.ChatMessage(
                id = msgId,
                text = text,
                from = from,
                isMe = false,
                status = MainActivity.MessageStatus.DELIVERED,
                timestamp = ts
            )

            newMessagesCount.incrementAndGet()

            // Insert in chronological position
            runOnUiThread {
                // Finds the first message newer than ts, and inserting before it keeps the list
                // ascending; equal timestamps land after existing ones. Example: with timestamps
                // 10, 20 and 30 and ts 20, the index is 2.
                val insertIndex = messages.indexOfFirst { it.timestamp > ts }
                if (insertIndex >= 0) {
                    messages.add(insertIndex, msg)
                } else {
                    messages.add(msg)
                }
            }
        }

        if (newMessagesCount.get() > 0) {
            runOnUiThread {
                renderMessages()
                Toast.makeText(this, "Synced ${newMessagesCount.get()} messages", Toast.LENGTH_SHORT).show()
            }
        }
        Log.d("CalcChat", "Synced ${newMessagesCount.get()} new messages")

        // Check if more messages to fetch (pagination)
        if (hasMore && oldest > 0) {
            sendSyncRequest(before = oldest, limit = 100)
        }
    } catch (e: Exception) {
        Log.e("CalcChat", "Failed to process SYNC_RES", e)
    }
}
