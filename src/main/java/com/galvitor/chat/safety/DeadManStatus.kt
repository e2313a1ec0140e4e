/*
 * Lists the states a dead man's switch can be in, from disabled to triggered.
 */
package com.galvitor.chat.safety

enum class DeadManStatus {
    DISABLED,
    WAITING_FOR_CHECK_IN,
    ACTIVE,
    WARNING,
    TRIGGERED
}
