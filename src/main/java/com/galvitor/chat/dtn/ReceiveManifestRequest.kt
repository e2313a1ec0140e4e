/*
 * Waits for one frame on a mesh connection and returns it only if it deserializes to a
 * ManifestRequest; the class and the private function share this logic.
 */
package com.galvitor.chat.dtn

import com.galvitor.chat.transport.MeshConnection

import kotlinx.coroutines.flow.first

class ReceiveManifestRequest(private val conn: MeshConnection) {
    suspend fun receiveManifestRequest(): ExchangeMessage.ManifestRequest? {
        val data = conn.receive().first()
        // as? turns any other decoded ExchangeMessage subtype into null instead of throwing, so
        // callers must check for null.
        return ExchangeMessage.deserialize(data) as? ExchangeMessage.ManifestRequest
    }
}

/** Receives a ManifestRequest message from a connection. */
private suspend fun receiveManifestRequest(conn: MeshConnection): ExchangeMessage.ManifestRequest? {
    val bytes = conn.receive().first()
    val msg = ExchangeMessage.deserialize(bytes)
    return msg as? ExchangeMessage.ManifestRequest
}
