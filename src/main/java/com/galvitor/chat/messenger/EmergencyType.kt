package com.galvitor.chat.messenger

/**
 * Emergency Alert types.
 */
enum class EmergencyType {
    /**
     * Declaration order sets each ordinal, so add new types at the end only.
     */
    GENERAL,
    PANIC,
    DEAD_MAN_SWITCH,
    AREA_BROADCAST
}
