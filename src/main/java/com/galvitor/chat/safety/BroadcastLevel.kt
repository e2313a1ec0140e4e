package com.galvitor.chat.safety

/**
 * Geographic broadcast radius level.
 */
enum class BroadcastLevel {
    /**
     * Declared from narrowest to widest, so ordinal order follows broadcast radius.
     */
    NEIGHBORHOOD,  // Local area only
    DISTRICT,      // District-wide
    METRO          // Regional broadcast
}
