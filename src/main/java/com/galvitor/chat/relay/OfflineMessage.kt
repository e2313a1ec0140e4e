package com.galvitor.chat.relay

import kotlinx.serialization.Serializable

/** A direct message the relay kept while its addressee was offline. */
@Serializable
data class OfflineMessage(
    val from: String,
    val payload: String,
    val timestamp: Long = 0
)
