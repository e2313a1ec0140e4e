/*
 * Ways a panic alert can be started; PanicConfig defaults to BUTTON.
 */
package com.galvitor.chat.safety

enum class PanicTrigger {
    BUTTON, SHAKE, VOLUME_CODE, POWER_BUTTON
}
