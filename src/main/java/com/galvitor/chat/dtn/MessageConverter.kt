/*
 * Translates messages between the StoredMessage form and the DtnMessage entity, copying each field
 * across one to one. Only two fields change shape. The destination zone is unwrapped to its hash
 * for the entity and rewrapped in ZoneHash on the way back. Priority moves between the Priority
 * enum and DtnMessage's numeric codes. The list helpers apply the single-item converters element
 * by element, and the object keeps no state between calls.
 */
package com.galvitor.chat.dtn

import com.galvitor.chat.data.entities.DtnMessage
import com.galvitor.chat.zone.ZoneHash

/**
 * Converts between StoredMessage and DtnMessage
 */
object MessageConverter {

    /**
     * Convert StoredMessage to DtnMessage
     */
    fun toDtnMessage(msg: StoredMessage): DtnMessage {
        // The priority when has no else branch, so a new Priority value will not compile until it
        // is given a code here.
        return DtnMessage(
            id = msg.id,
            destFingerprint = msg.destFingerprint,
            destMetro = msg.destMetro.hash,
            routingHintBlob = msg.destRoutingHint,
            payload = msg.payload,
            // Map Priority enum to its numeric code
            // EMERGENCY -> 0, URGENT -> 1, NORMAL -> 2, LOW -> 3
            priority = when (msg.priority) {
                Priority.EMERGENCY -> DtnMessage.PRIORITY_EMERGENCY
                Priority.URGENT -> DtnMessage.PRIORITY_URGENT
                Priority.NORMAL -> DtnMessage.PRIORITY_NORMAL
                Priority.LOW -> DtnMessage.PRIORITY_LOW
            },
            createdAt = msg.createdAt,
            expiresAt = msg.expiresAt,
            pickedUpAt = msg.pickedUpAt,
            deliveredAt = msg.deliveredAt,
            deliveryConfirmedAt = msg.deliveryConfirmedAt,
            hopsRemaining = msg.hopsRemaining,
            carrierCount = msg.carrierCount
        )
    }

    /**
     * Convert DtnMessage to StoredMessage
     */
    fun toStoredMessage(msg: DtnMessage): StoredMessage {
        return StoredMessage(
            id = msg.id,
            destFingerprint = msg.destFingerprint,
            destMetro = ZoneHash(msg.destMetro),
            destRoutingHint = msg.routingHintBlob,
            payload = msg.payload,
            // Map numeric code back to Priority enum
            // 0 -> EMERGENCY, 1 -> URGENT, 2 -> NORMAL, 3 -> LOW, anything else -> NORMAL
            priority = when (msg.priority) {
                // An unknown code such as 7 becomes NORMAL, so a later toDtnMessage call writes
                // PRIORITY_NORMAL instead of 7.
                DtnMessage.PRIORITY_EMERGENCY -> Priority.EMERGENCY
                DtnMessage.PRIORITY_URGENT -> Priority.URGENT
                DtnMessage.PRIORITY_NORMAL -> Priority.NORMAL
                DtnMessage.PRIORITY_LOW -> Priority.LOW
                else -> Priority.NORMAL
            },
            createdAt = msg.createdAt,
            expiresAt = msg.expiresAt,
            pickedUpAt = msg.pickedUpAt,
            deliveredAt = msg.deliveredAt,
            deliveryConfirmedAt = msg.deliveryConfirmedAt,
            hopsRemaining = msg.hopsRemaining,
            carrierCount = msg.carrierCount
        )
    }

    /**
     * Convert list of DtnMessage to StoredMessage
     */
    fun toStoredMessages(messages: List<DtnMessage>): List<StoredMessage> {
        // The output keeps the input's order and size, and an empty list gives an empty list.
        return messages.map { toStoredMessage(it) }
    }

    /**
     * Convert list of StoredMessage to DtnMessage
     */
    fun toDtnMessages(messages: List<StoredMessage>): List<DtnMessage> {
        return messages.map { toDtnMessage(it) }
    }
}
