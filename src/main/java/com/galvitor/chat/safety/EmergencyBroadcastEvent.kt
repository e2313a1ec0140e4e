/*
 * Outcomes broadcast emits on its events flow: exactly one per call, either sent, callback
 * failure, rate limit, or rejected text.
 */
package com.galvitor.chat.safety

sealed class EmergencyBroadcastEvent {
    data class Sent(val broadcastId: String, val level: BroadcastLevel) : EmergencyBroadcastEvent()
    data class Failed(val reason: String) : EmergencyBroadcastEvent()
    data class RateLimited(val waitTimeMs: Long) : EmergencyBroadcastEvent()
    data class InvalidMessage(val reason: String) : EmergencyBroadcastEvent()
}
