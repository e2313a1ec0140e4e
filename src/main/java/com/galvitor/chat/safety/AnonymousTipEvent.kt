package com.galvitor.chat.safety

/** Lifecycle events emitted by [AnonymousTip] for a given tipId. */
sealed class AnonymousTipEvent {
    /** Tip has been queued and a random delay has been assigned. */
    data class Scheduled(val tipId: String, val delayMs: Long) : AnonymousTipEvent()
    /** Delay has expired; the tip is being handed to the send callback. */
    data class Sending(val tipId: String) : AnonymousTipEvent()
    /** Tip was successfully delivered via the send callback. */
    data class Sent(val tipId: String) : AnonymousTipEvent()
    /** Tip was cancelled before delivery (via [AnonymousTip.cancelTip] or [AnonymousTip.cancelAll]). */
    data class Cancelled(val tipId: String) : AnonymousTipEvent()
    /** An error occurred while sending the tip. */
    data class Failed(val tipId: String, val reason: String) : AnonymousTipEvent()
}
