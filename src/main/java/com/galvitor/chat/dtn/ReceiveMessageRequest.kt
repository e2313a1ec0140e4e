/*
 * Receives one frame over a mesh connection and keeps it only when it decodes to a MessageRequest,
 * through a class or the private function.
 */
package com.galvitor.chat.dtn

import com.galvitor.chat.transport.MeshConnection

import kotlinx.coroutines.flow.first

class ReceiveMessageRequest(private val conn: MeshConnection) {
    suspend fun receiveMessageRequest(): ExchangeMessage.MessageRequest? {
        val data = conn.receive().first()
        return ExchangeMessage.deserialize(data) as? ExchangeMessage.MessageRequest
    }
}

/** Receives a MessageRequest message from a connection. */
private suspend fun receiveMessageRequest(conn: MeshConnection): ExchangeMessage.MessageRequest? {
    val bytes = conn.receive().first()
    val msg = ExchangeMessage.deserialize(bytes)
    // A frame of another ExchangeMessage type gives null here rather than a cast exception.
    return msg as? ExchangeMessage.MessageRequest
}
