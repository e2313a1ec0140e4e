/*
 * Sealed set of exchange events, each tagged with the peer fingerprint, so a when over them can
 * cover every case without an else branch.
 */
package com.galvitor.chat.dtn

sealed class ExchangeEvent {
    data class ExchangeStarted(val peerFingerprint: String) : ExchangeEvent()
    data class MessagesSent(val peerFingerprint: String, val count: Int) : ExchangeEvent()
    data class MessagesReceived(val peerFingerprint: String, val count: Int) : ExchangeEvent()
    data class ExchangeCompleted(val peerFingerprint: String) : ExchangeEvent()
    data class ExchangeFailed(val peerFingerprint: String, val reason: String) : ExchangeEvent()
}
