/*
 * Orders chat messages by timestamp ascending, so the oldest come first.
 */
package com.galvitor.chat

class MessageTimestampComparator : Comparator<MainActivity.ChatMessage> {
    override fun compare(a: MainActivity.ChatMessage, b: MainActivity.ChatMessage) =
        compareValues(a.timestamp, b.timestamp)
}
