package com.galvitor.chat.dtn

import com.galvitor.chat.zone.ZoneHash

/**
 * Mensaje almacenado en el buffer store-and-forward.
 *
 * La igualdad y el hash dependen solo de [id].
 */
data class StoredMessage(
    val id: String,
    val destFingerprint: String,
    val destMetro: ZoneHash,                     // Zona del destino
    val destRoutingHint: ByteArray,
    val payload: ByteArray,
    val priority: Priority,
    val createdAt: Long,
    val expiresAt: Long,
    val pickedUpAt: Long? = null,
    val deliveredAt: Long? = null,
    val deliveryConfirmedAt: Long? = null,
    val hopsRemaining: Int = 10,
    val carrierCount: Int = 1
) {
    /**
     * Compares by id only. The generated equals would compare the ByteArray fields by reference,
     * and copies with updated timestamps or counts must still match.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as StoredMessage
        return id == other.id
    }

    override fun hashCode(): Int = id.hashCode()
}
