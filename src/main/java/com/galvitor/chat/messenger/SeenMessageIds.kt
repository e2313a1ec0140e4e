package com.galvitor.chat.messenger

/** Access-ordered map of seen message ids, capped at 1000 entries by evicting the eldest. */
class SeenMessageIds : LinkedHashMap<String, Boolean>(1000, 0.75f, true) {
    /**
     * Access order means the least recently read or written id goes first, when entry 1001
     * arrives.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Boolean>): Boolean = size > 1000
}
