package com.galvitor.chat.data.entities

/**
 * Response chosen for when the dead man condition is met.
 */
enum class DeadManAction {
    LOCK,           // Lock the app
    WIPE,           // Wipe all data
    SEND_ALERT      // Send an alert
}
