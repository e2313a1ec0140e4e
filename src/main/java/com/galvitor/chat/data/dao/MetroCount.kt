package com.galvitor.chat.data.dao

/**
 * Result class for metro count queries.
 */
data class MetroCount(
    val destMetro: String,
    val count: Int
)
