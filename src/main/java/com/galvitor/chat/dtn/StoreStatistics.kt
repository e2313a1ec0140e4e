/*
 * Holds message-store statistics by priority, age and delivery, with megabyte and capacity figures
 * recomputed on each read.
 */
package com.galvitor.chat.dtn

import com.galvitor.chat.data.dao.MetroCount

/**
 * Storage statistics.
 */
data class StoreStatistics(
    val totalMessages: Int,
    val storageBytes: Long,
    val emergencyCount: Int,
    val urgentCount: Int,
    val normalCount: Int,
    val lowCount: Int,
    val averageAgeHours: Float,
    val deliveredLast24h: Int,
    val topMetros: List<MetroCount>
) {
    /**
     * Divides by 1,048,576, so 2,097,152 bytes gives 2.0.
     */
    val storageMB: Float get() = storageBytes / (1024f * 1024f)
    /**
     * Treats 10000 messages as full, so 2500 gives 25.0 and more than 10000 exceeds 100.
     */
    val capacityPercent: Float get() = (totalMessages.toFloat() / 10000) * 100
}
