package com.galvitor.chat.messenger

/**
 * Message types for different chat modes.
 */
enum class MessageType {
    /**
     * Renaming a constant changes the string that name() returns and valueOf() accepts.
     */
    ROOM,
    DM,
    EMERGENCY
}
