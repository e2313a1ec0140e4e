package com.galvitor.chat.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.galvitor.chat.data.entities.DtnMessage
import kotlinx.coroutines.flow.Flow

/**
 * Data Access Object for DTN messages.
 */
@Dao
interface DtnMessageDao {

    // ==================== INSERT ====================

    /**
     * Insert a new DTN message.
     * Uses IGNORE to prevent duplicate messages.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(message: DtnMessage): Long

    /**
     * Insert multiple DTN messages.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertAll(messages: List<DtnMessage>): List<Long>

    // ==================== QUERY ====================

    /**
     * Get all DTN messages.
     */
    @Query("SELECT * FROM dtn_messages ORDER BY timestamp DESC")
    fun getAllFlow(): Flow<List<DtnMessage>>

    /**
     * Get all DTN messages (sync).
     */
    @Query("SELECT * FROM dtn_messages ORDER BY timestamp DESC")
    suspend fun getAll(): List<DtnMessage>

    /**
     * Get a message by ID.
     */
    @Query("SELECT * FROM dtn_messages WHERE id = :id")
    suspend fun getById(id: String): DtnMessage?

    /**
     * Get messages for a specific metro hash.
     * Returns messages sorted by confidence score (highest first).
     */
    @Query("""
        SELECT * FROM dtn_messages
        WHERE metroHash = :metroHash
        AND expiresAt > :now
        AND hopsRemaining > 0
        ORDER BY confidenceScore DESC, timestamp DESC
        LIMIT :limit
    """)
    /**
     * Returns only messages that are unexpired with hops left. A message whose expiresAt equals
     * now is skipped here, yet deleteExpired keeps it because that method deletes only rows with
     * expiresAt < now. Ties in confidenceScore go to newer timestamps first. limit defaults to
     * 100.
     */
    suspend fun getByMetro(metroHash: String, now: Long, limit: Int = 100): List<DtnMessage>

    /**
     * Get messages for multiple metro hashes.
     */
    @Query("""
        SELECT * FROM dtn_messages
        WHERE metroHash IN (:metroHashes)
        AND expiresAt > :now
        AND hopsRemaining > 0
        ORDER BY confidenceScore DESC, timestamp DESC
        LIMIT :limit
    """)
    /**
     * Uses the same filters and order as getByMetro, but one limit is shared across all the
     * hashes. A metro with many high-scoring messages can therefore fill the whole result.
     */
    suspend fun getByMetros(metroHashes: List<String>, now: Long, limit: Int = 100): List<DtnMessage>

    /**
     * Get messages by metro prefix (first N characters).
     */
    @Query("""
        SELECT * FROM dtn_messages
        WHERE metroHash LIKE :prefix || '%'
        AND expiresAt > :now
        AND hopsRemaining > 0
        ORDER BY confidenceScore DESC, timestamp DESC
        LIMIT :limit
    """)
    /**
     * The prefix is joined to '%' and matched with LIKE, so any '%' or '_' inside the prefix acts
     * as a wildcard. SQLite's LIKE ignores ASCII case by default. Example: prefix "ab" matches
     * "abc1" and "AB99". An empty prefix matches every metroHash.
     */
    suspend fun getByMetroPrefix(prefix: String, now: Long, limit: Int = 100): List<DtnMessage>

    /**
     * Get messages by fingerprint.
     */
    @Query("SELECT * FROM dtn_messages WHERE messageFingerprint = :fingerprint AND expiresAt > :now")
    suspend fun getByFingerprint(fingerprint: String, now: Long): List<DtnMessage>

    /**
     * Get messages by priority level.
     */
    @Query("""
        SELECT * FROM dtn_messages
        WHERE priority = :priority
        AND expiresAt > :now
        AND hopsRemaining > 0
        ORDER BY timestamp DESC
        LIMIT :limit
    """)
    /**
     * Priority must match exactly. Unlike the metro queries, results are ordered by recency alone,
     * so confidenceScore plays no part. Expired messages and those with no hops left are still
     * excluded.
     */
    suspend fun getByPriority(priority: Int, now: Long, limit: Int = 100): List<DtnMessage>

    /**
     * Get lowest scoring messages.
     */
    @Query("SELECT * FROM dtn_messages ORDER BY confidenceScore ASC LIMIT :count")
    suspend fun getLowestScoring(count: Int): List<DtnMessage>

    // ==================== UPDATE ====================

    /**
     * Update a message.
     */
    @Update
    suspend fun update(message: DtnMessage)

    /**
     * Decrement hops remaining for a message.
     */
    @Query("UPDATE dtn_messages SET hopsRemaining = hopsRemaining - 1 WHERE id = :id")
    suspend fun decrementHops(id: String)

    /**
     * Mark a message as delivered.
     */
    @Query("UPDATE dtn_messages SET deliveredAt = :timestamp WHERE id = :id")
    suspend fun markDelivered(id: String, timestamp: Long)

    /**
     * Mark a message as confirmed by recipient.
     */
    @Query("UPDATE dtn_messages SET recipientConfirmedAt = :timestamp WHERE id = :id")
    suspend fun markConfirmed(id: String, timestamp: Long)

    /**
     * Update confidence score.
     */
    @Query("UPDATE dtn_messages SET confidenceScore = :score WHERE id = :id")
    suspend fun updateScore(id: String, score: Float)

    // ==================== DELETE ====================

    /**
     * Delete a message.
     */
    @Delete
    suspend fun delete(message: DtnMessage)

    /**
     * Delete a message by ID.
     */
    @Query("DELETE FROM dtn_messages WHERE id = :id")
    suspend fun deleteById(id: String)

    /**
     * Delete multiple messages by ID.
     */
    @Query("DELETE FROM dtn_messages WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<String>)

    /**
     * Delete expired messages.
     */
    @Query("DELETE FROM dtn_messages WHERE expiresAt < :now")
    suspend fun deleteExpired(now: Long): Int

    /**
     * Delete messages with no hops remaining.
     */
    @Query("DELETE FROM dtn_messages WHERE hopsRemaining <= 0")
    suspend fun deleteNoHops(): Int

    /**
     * Delete all messages.
     */
    @Query("DELETE FROM dtn_messages")
    suspend fun deleteAll()

    // ==================== STATISTICS ====================

    /**
     * Get total message count.
     */
    @Query("SELECT COUNT(*) FROM dtn_messages")
    suspend fun getCount(): Int

    /**
     * Get count as Flow for reactive UI.
     */
    @Query("SELECT COUNT(*) FROM dtn_messages")
    fun getCountFlow(): Flow<Int>

    /**
     * Get count by metro hash.
     */
    @Query("SELECT metroHash AS destMetro, COUNT(*) as count FROM dtn_messages GROUP BY metroHash ORDER BY count DESC")
    suspend fun getCountByMetro(): List<MetroCount>

    /**
     * Get count by priority.
     */
    @Query("SELECT COUNT(*) FROM dtn_messages WHERE priority = :priority")
    suspend fun getCountByPriority(priority: Int): Int

    /**
     * Get total storage used (sum of message lengths).
     */
    @Query("SELECT SUM(LENGTH(encryptedPayload)) FROM dtn_messages")
    suspend fun getTotalStorageBytes(): Long?

    /**
     * Check if a message ID exists.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM dtn_messages WHERE id = :id)")
    suspend fun exists(id: String): Boolean

    /**
     * Get average message age in hours.
     */
    @Query("SELECT AVG((:now - timestamp) / 3600000.0) FROM dtn_messages")
    suspend fun getAverageAgeHours(now: Long): Float?

    /**
     * Get count of messages delivered after the given timestamp.
     */
    @Query("SELECT COUNT(*) FROM dtn_messages WHERE deliveredAt IS NOT NULL AND deliveredAt > :since")
    suspend fun getDeliveredSince(since: Long): Int
}
