package com.galvitor.chat.dtn

/** One delivery that DeliveryTracker keeps: which message reached whom, and when. */
data class DeliveryRecord(
    val messageId: String,
    val recipientFingerprint: String,
    val deliveredAt: Long
)
