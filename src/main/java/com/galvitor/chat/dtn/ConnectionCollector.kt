/*
 * Each emitted connection is handed straight to the service, with no filtering or buffering.
 */
package com.galvitor.chat.dtn

import com.galvitor.chat.transport.MeshConnection
import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector that routes incoming connections to the EncounterExchangeService.
 */
internal class ConnectionCollector(
    private val service: EncounterExchangeService,
) : FlowCollector<MeshConnection> {
    /**
     * The next connection reaches this collector only after handleIncomingConnection returns.
     */
    override suspend fun emit(value: MeshConnection) {
        service.handleIncomingConnection(value)
    }
}
