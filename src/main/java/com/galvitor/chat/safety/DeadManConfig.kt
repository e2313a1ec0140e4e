package com.galvitor.chat.safety

/**
 * Data class for dead man's switch configuration
 */
data class DeadManConfig(
    val enabled: Boolean = false,
    val intervalHours: Int = 24,
    val message: String = "This is an automated message. I have not checked in to my safety app in the configured time period. Please check on me.",
    val recipients: List<String> = emptyList()
)
