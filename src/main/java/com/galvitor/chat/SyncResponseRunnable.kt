/*
 * Runnable wrapper that hands one synced room message to SyncResponseHandler.showRoomMessage when
 * executed.
 */
package com.galvitor.chat

class SyncResponseRunnable(val roomId: String, val messageId: String, val payload: String, val timestamp: Long, val activity: MainActivity) : Runnable {
    override fun run() {
        SyncResponseHandler.showRoomMessage(roomId, messageId, payload, timestamp, activity)
    }
}
