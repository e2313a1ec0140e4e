/*
 * Pulls the next frame from a mesh connection and yields it as a ManifestResponse, or null when it
 * decodes to another message kind.
 */
package com.galvitor.chat.dtn

import com.galvitor.chat.transport.MeshConnection

import kotlinx.coroutines.flow.first

class ReceiveManifestResponse(private val conn: MeshConnection) {
    suspend fun receiveManifestResponse(): ExchangeMessage.ManifestResponse? {
        val data = conn.receive().first()
        return ExchangeMessage.deserialize(data) as? ExchangeMessage.ManifestResponse
    }
}

/** Receives a ManifestResponse message from a connection. */
private suspend fun receiveManifestResponse(conn: MeshConnection): ExchangeMessage.ManifestResponse? {
    // Only the first emission is taken; first() then stops collecting, and it throws if the flow
    // ends empty.
    val bytes = conn.receive().first()
    val msg = ExchangeMessage.deserialize(bytes)
    return msg as? ExchangeMessage.ManifestResponse
}
