/*
 * Runs the initiator side of one encounter exchange on a given mesh connection, as a suspend job
 * that ignores its scope.
 */
package com.galvitor.chat.dtn

import com.galvitor.chat.transport.MeshConnection

import kotlinx.coroutines.CoroutineScope

internal class InitiateExchangeJob(
    private val service: EncounterExchangeService,
    private val connection: MeshConnection
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        service.performExchangeAsInitiator(connection)
    }
}
