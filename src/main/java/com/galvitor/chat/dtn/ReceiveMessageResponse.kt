/*
 * Suspends for the next frame on a mesh connection and returns it as a MessageResponse, or null if
 * it decodes to a different message.
 */
package com.galvitor.chat.dtn

import com.galvitor.chat.transport.MeshConnection

import kotlinx.coroutines.flow.first

class ReceiveMessageResponse(private val conn: MeshConnection) {
    suspend fun receiveMessageResponse(): ExchangeMessage.MessageResponse? {
        val data = conn.receive().first()
        return ExchangeMessage.deserialize(data) as? ExchangeMessage.MessageResponse
    }
}

/** Receives a MessageResponse message from a connection. */
private suspend fun receiveMessageResponse(conn: MeshConnection): ExchangeMessage.MessageResponse? {
    // first() waits for exactly one emission, so each call handles a single frame and throws if
    // none arrives before completion.
    val bytes = conn.receive().first()
    val msg = ExchangeMessage.deserialize(bytes)
    return msg as? ExchangeMessage.MessageResponse
}
