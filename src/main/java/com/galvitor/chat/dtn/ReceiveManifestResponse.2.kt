package com.galvitor.chat.dtn

import com.galvitor.chat.transport.MeshConnection
import kotlinx.coroutines.flow.first

/** Receives a ManifestResponse message from a connection. */
private suspend fun receiveManifestResponse(conn: MeshConnection): ExchangeMessage.ManifestResponse? {
    // Only the first frame is read, and collection of the flow then stops.
    val bytes = conn.receive().first()
    val msg = ExchangeMessage.deserialize(bytes)
    return msg as? ExchangeMessage.ManifestResponse
}
