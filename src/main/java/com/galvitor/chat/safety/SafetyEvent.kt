/*
 * Defines a closed set of safety outcomes as one sealed hierarchy, so a `when` over it can be
 * exhaustive, each case carrying only its own data.
 */
package com.galvitor.chat.safety

sealed class SafetyEvent {
    data class PanicTriggered(val trigger: PanicTrigger) : SafetyEvent()
    /**
     * Carries no data, so it is one shared singleton instead of a data class.
     */
    object CheckedIn : SafetyEvent()
    data class DeadManTriggered(val recipientCount: Int) : SafetyEvent()
    data class DeadManReminder(val minutesRemaining: Long) : SafetyEvent()
    data class BroadcastSent(val level: BroadcastLevel) : SafetyEvent()
    data class TipSent(val tipId: String) : SafetyEvent()
    data class ProofOfLifeGenerated(val token: ProofOfLifeToken) : SafetyEvent()
    data class Error(val message: String) : SafetyEvent()
    data class PanicSent(val recipientCount: Int) : SafetyEvent()
}
