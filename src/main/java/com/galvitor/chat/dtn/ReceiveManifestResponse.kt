package com.galvitor.chat.dtn

import com.galvitor.chat.transport.MeshConnection

import kotlinx.coroutines.flow.first

class ReceiveManifestResponse(private val conn: MeshConnection) {
    suspend fun receiveManifestResponse(): ExchangeMessage.ManifestResponse? {
        // first() throws NoSuchElementException if the flow completes without emitting anything.
        val data = conn.receive().first()
        return ExchangeMessage.deserialize(data) as? ExchangeMessage.ManifestResponse
    }
}
