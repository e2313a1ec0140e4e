package com.galvitor.chat.dtn

import com.galvitor.chat.transport.MeshConnection
import kotlinx.coroutines.flow.first

/** Receives a MessageRequest message from a connection. */
private suspend fun receiveMessageRequest(conn: MeshConnection): ExchangeMessage.MessageRequest? {
    val bytes = conn.receive().first()
    val msg = ExchangeMessage.deserialize(bytes)
    return msg as? ExchangeMessage.MessageRequest
}
