package com.galvitor.chat.dtn

import com.galvitor.chat.transport.MeshConnection
import kotlinx.coroutines.flow.first

/** Receives a MessageResponse message from a connection. */
private suspend fun receiveMessageResponse(conn: MeshConnection): ExchangeMessage.MessageResponse? {
    val bytes = conn.receive().first()
    val msg = ExchangeMessage.deserialize(bytes)
    // Returns null instead of throwing when the peer sends an unexpected type.
    return msg as? ExchangeMessage.MessageResponse
}
