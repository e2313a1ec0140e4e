/*
 * Reads one frame from a mesh connection and narrows it to a DeliveryConfirmations message; the
 * class and the file-private function follow the same path of receive, deserialize and safe cast.
 */
package com.galvitor.chat.dtn

import com.galvitor.chat.transport.MeshConnection

import kotlinx.coroutines.flow.first

class ReceiveDeliveryConfirmations(private val conn: MeshConnection) {
    suspend fun receiveDeliveryConfirmations(): ExchangeMessage.DeliveryConfirmations? {
        // first() suspends until the flow emits, and throws NoSuchElementException if the flow
        // completes without emitting.
        val data = conn.receive().first()
        return ExchangeMessage.deserialize(data) as? ExchangeMessage.DeliveryConfirmations
    }
}

/** Receives a DeliveryConfirmations message from a connection. */
private suspend fun receiveDeliveryConfirmations(conn: MeshConnection): ExchangeMessage.DeliveryConfirmations? {
    val bytes = conn.receive().first()
    val msg = ExchangeMessage.deserialize(bytes)
    return msg as? ExchangeMessage.DeliveryConfirmations
}
