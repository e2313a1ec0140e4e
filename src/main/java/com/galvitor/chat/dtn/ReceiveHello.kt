package com.galvitor.chat.dtn

import com.galvitor.chat.transport.MeshConnection
import kotlinx.coroutines.flow.first

/** Receives a Hello message from a connection. */
private suspend fun receiveHello(conn: MeshConnection): ExchangeMessage.Hello? {
    // Suspends until one frame arrives, and throws NoSuchElementException if the flow ends empty.
    val bytes = conn.receive().first()
    val msg = ExchangeMessage.deserialize(bytes)
    // A message of any other type is consumed and yields null.
    return msg as? ExchangeMessage.Hello
}
