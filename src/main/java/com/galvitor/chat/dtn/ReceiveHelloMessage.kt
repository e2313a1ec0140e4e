/*
 * Awaits the connection's first frame and returns it as a Hello, or null if it decodes to another
 * type.
 */
package com.galvitor.chat.dtn

import com.galvitor.chat.transport.MeshConnection

import kotlinx.coroutines.flow.first

class ReceiveHelloMessage(private val conn: MeshConnection) {
    suspend fun receiveHello(): ExchangeMessage.Hello? {
        val data = conn.receive().first()
        return ExchangeMessage.deserialize(data) as? ExchangeMessage.Hello
    }
}
