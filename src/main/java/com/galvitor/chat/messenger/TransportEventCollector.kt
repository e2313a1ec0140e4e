/*
 * Treats every transport event as a trigger: the event's value is ignored and the messenger
 * recomputes its connection status.
 */
package com.galvitor.chat.messenger

import kotlinx.coroutines.flow.FlowCollector

class TransportEventCollector(private val messenger: Messenger) : FlowCollector<com.galvitor.chat.transport.TransportEvent> {
    override suspend fun emit(value: com.galvitor.chat.transport.TransportEvent) {
        messenger.updateConnectionStatus()
    }
}
