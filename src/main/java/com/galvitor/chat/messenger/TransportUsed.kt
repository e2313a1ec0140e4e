package com.galvitor.chat.messenger

/**
 * Transport used for message delivery
 */
enum class TransportUsed {
    RELAY,    // Remote relay
    LOCAL,    // Local mesh
    /**
     * One result holds one value, so BOTH stands for RELAY and LOCAL together.
     */
    BOTH      // Sent on multiple transports
}
