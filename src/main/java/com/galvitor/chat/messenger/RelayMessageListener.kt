/*
 * Forwards every relay message to handleRelayMessage; listen suspends for as long as
 * incomingMessages keeps emitting.
 */
package com.galvitor.chat.messenger

class RelayMessageListener(private val relay: com.galvitor.chat.relay.RelayClient, private val messenger: Messenger) {
    suspend fun listen() {
        relay.incomingMessages.collect { msg -> messenger.handleRelayMessage(msg) }
    }
}
