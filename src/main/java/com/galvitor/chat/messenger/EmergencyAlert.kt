package com.galvitor.chat.messenger

/**
 * Emergency Alert data class.
 */
data class EmergencyAlert(
    val id: String,
    val fromFingerprint: String,
    val message: String,
    val type: EmergencyType,
    val zone: String,
    val timestamp: Long
)
