package com.galvitor.chat.dtn

import com.galvitor.chat.transport.MeshConnection
import kotlinx.coroutines.flow.first

/** Receives the next ExchangeMessage from a connection; null when it is not a T. */
internal suspend inline fun <reified T : ExchangeMessage> receiveFrom(conn: MeshConnection): T? {
    val bytes = conn.receive().first()
    return ExchangeMessage.deserialize(bytes) as? T
}
