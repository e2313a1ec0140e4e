/*
 * Sealed set of panic outcomes: trigger, send, send failure, cooldown block, no recipients, test;
 * exhaustive `when` must cover each.
 */
package com.galvitor.chat.safety

sealed class PanicEvent {
    data class Triggered(val trigger: PanicTrigger) : PanicEvent()
    data class Sent(val recipientCount: Int) : PanicEvent()
    data class SendFailed(val reason: String) : PanicEvent()
    object BlockedByCooldown : PanicEvent()
    object NoRecipientsConfigured : PanicEvent()
    object TestTriggered : PanicEvent()
}
