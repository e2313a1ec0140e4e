package com.galvitor.chat.messenger

/**
 * Result of sending a message
 */
sealed class SendResult {
    /**
     * Message sent successfully via specified transport
     */
    data class Success(val transport: TransportUsed) : SendResult()
    
    /**
     * Message send failed
     */
    data class Failure(val reason: String) : SendResult()
    
    /**
     * Message queued for later delivery
     */
    data class Queued(val reason: String) : SendResult()
    
    /**
     * Message sent on one transport but failed on another
     */
    data class PartialSuccess(
        val transport: TransportUsed,
        val note: String
    ) : SendResult()
}
