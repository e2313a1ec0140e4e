/*
 * Mirrors exchange events into the messenger's DTN status: isExchanging becomes true on
 * ExchangeStarted and false on any other event.
 */
package com.galvitor.chat.messenger

import kotlinx.coroutines.flow.FlowCollector

class ExchangeEventCollector(private val messenger: Messenger) : FlowCollector<com.galvitor.chat.dtn.ExchangeEvent> {
    override suspend fun emit(value: com.galvitor.chat.dtn.ExchangeEvent) {
        messenger._dtnStatus.value = messenger._dtnStatus.value.copy(isExchanging = value is com.galvitor.chat.dtn.ExchangeEvent.ExchangeStarted)
    }
}
