/*
 * Represents what a dead man's switch can report: triggering, messages sent, reminders with
 * minutes remaining, send failures and having no recipients.
 */
package com.galvitor.chat.safety

sealed class DeadManEvent {
    object Triggered : DeadManEvent()
    data class MessageSent(val recipientCount: Int) : DeadManEvent()
    data class ReminderNeeded(val minutesRemaining: Long) : DeadManEvent()
    data class SendFailed(val reason: String) : DeadManEvent()
    object NoRecipientsConfigured : DeadManEvent()
}
