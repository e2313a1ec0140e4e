package com.galvitor.chat.dtn

import com.galvitor.chat.transport.MeshConnection

import kotlinx.coroutines.flow.first

class ReceiveManifestRequest(private val conn: MeshConnection) {
    suspend fun receiveManifestRequest(): ExchangeMessage.ManifestRequest? {
        // Suspends until one frame arrives; later frames stay unread by this call.
        val data = conn.receive().first()
        return ExchangeMessage.deserialize(data) as? ExchangeMessage.ManifestRequest
    }
}
