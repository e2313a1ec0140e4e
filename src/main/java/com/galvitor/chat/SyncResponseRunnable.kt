package com.galvitor.chat

class SyncResponseRunnable(val roomId: String, val messageId: String, val payload: String, val timestamp: Long, val activity: MainActivity) : Runnable {
    override fun run() {
        SyncResponseHandler.syncResponseLambda(roomId, messageId, payload, timestamp, activity)
    }
}
