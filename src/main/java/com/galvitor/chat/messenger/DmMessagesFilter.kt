/*
 * Wraps a DirectMessage flow so that each collection passes on only messages whose
 * contactFingerprint equals the given one, in upstream order.
 */
package com.galvitor.chat.messenger

class DmMessagesFilter(
    private val upstream: kotlinx.coroutines.flow.Flow<DirectMessage>,
    private val contactFingerprint: String,
) : kotlinx.coroutines.flow.Flow<DirectMessage> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<DirectMessage>) {
        upstream.collect { if (it.contactFingerprint == contactFingerprint) collector.emit(it) }
    }
}
