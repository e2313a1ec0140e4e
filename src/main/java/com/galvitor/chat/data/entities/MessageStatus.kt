/*
 * Delivery lifecycle states of a Message, which defaults to PENDING.
 */
package com.galvitor.chat.data.entities

enum class MessageStatus {
    DRAFT,
    PENDING,
    SENT,
    DELIVERED,
    READ,
    FAILED
}
