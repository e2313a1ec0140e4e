/*
 * Lists the four kinds of emergency message an EmergencyMessage can carry.
 */
package com.galvitor.chat.safety

enum class EmergencyMessageType {
    PANIC,
    DEAD_MAN_SWITCH,
    ANONYMOUS_TIP,
    AREA_BROADCAST
}
