/*
 * Holds panic alert settings; the defaults leave alerts disabled, with no recipients, and use the
 * button trigger.
 */
package com.galvitor.chat.safety

data class PanicConfig(
    val enabled: Boolean = false,
    val recipients: List<String> = emptyList(),
    val message: String = "EMERGENCY! I need help. This is an automated panic alert.",
    val includeLocation: Boolean = true,
    val trigger: PanicTrigger = PanicTrigger.BUTTON
)
