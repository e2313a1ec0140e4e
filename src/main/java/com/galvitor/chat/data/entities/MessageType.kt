/*
 * Kinds of Message row; a Message defaults to CHAT.
 */
package com.galvitor.chat.data.entities

enum class MessageType {
    CHAT,
    ROOM_NAME_CHANGE,
    ROOM_SETTINGS_CHANGE,
    PIN_MESSAGE,
    USER_JOINED,
    USER_LEFT,
    KEY_EXCHANGE,
    ENCRYPTED_FILE
}
