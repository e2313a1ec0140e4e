/*
 * Starts one coroutine per non-WebSocket mesh connection that decodes each received frame as UTF-8
 * and passes it, with the peer's fingerprint, to handleIncomingPacket.
 */
package com.galvitor.chat.messenger

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

class MeshConnectionCollector(private val messenger: Messenger) : FlowCollector<com.galvitor.chat.transport.MeshConnection> {
    override suspend fun emit(value: com.galvitor.chat.transport.MeshConnection) {
        // Relay packets reach the Messenger through the RelayClient; these connections carry exchange frames
        if (value.transport == com.galvitor.chat.transport.TransportType.WEBSOCKET) return
        // Launching lets emit return at once, so later connections are not held up behind this
        // connection's receive stream.
        messenger.scope.launch {
            value.receive().collect { data ->
                messenger.handleIncomingPacket(String(data, Charsets.UTF_8), value.peer.fingerprint)
            }
        }
    }
}
