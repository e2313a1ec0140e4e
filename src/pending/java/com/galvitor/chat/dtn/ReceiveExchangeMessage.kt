package com.galvitor.chat.dtn

import com.galvitor.chat.transport.MeshConnection
import kotlinx.coroutines.flow.first

/** Receives any ExchangeMessage from a connection. */
private suspend fun receiveExchangeMessage(conn: MeshConnection): ExchangeMessage? {
    val bytes = conn.receive().first()
    // There is no type check, so callers dispatch on the returned subtype themselves.
    return ExchangeMessage.deserialize(bytes)
}
