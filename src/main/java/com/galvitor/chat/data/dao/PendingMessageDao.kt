/*
 * Stores outbound messages waiting for delivery, each identified by message_id and matched by
 * target_fingerprint or room_id. A message counts as pending only while delivered = 0 and
 * expires_at is later than now. Every list and count query applies that same filter, and the lists
 * return oldest first by created_at. Delivery marking sets delivered and delivered_at, a separate
 * call records each attempt, and cleanup drops expired rows or delivered rows older than a cutoff.
 * Each time parameter defaults to System.currentTimeMillis() read at that call, so passing one
 * explicit now keeps several calls consistent.
 */
package com.galvitor.chat.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.galvitor.chat.data.entities.PendingMessage

@Dao
interface PendingMessageDao {

    // ================================
    // INSERT
    // ================================
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(message: PendingMessage)

    /**
     * On a key conflict, REPLACE deletes the stored row and inserts the new one. Re-queuing a
     * message therefore takes delivered, attempts and every other column from the new object
     * rather than keeping the old values.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(messages: List<PendingMessage>)

    // ================================
    // QUERY
    // ================================

    /**
     * λαμβάνει όλα τα μη-παραδοσμένα & μη ληγμένα μηνύματα για έναν peer.
     */
    @Query("""
        SELECT * FROM pending_messages 
        WHERE target_fingerprint = :fingerprint 
          AND delivered = 0 
          AND expires_at > :now
        ORDER BY created_at ASC
    """)
    /**
     * A row whose expires_at equals now is excluded here and is removed by deleteExpired, whose
     * test is expires_at <= now. With expires_at 1000 and now 1000, the row is neither returned
     * nor kept.
     */
    suspend fun getPendingForPeer(fingerprint: String, now: Long = System.currentTimeMillis()): List<PendingMessage>

    /**
     * λαμβάνει όλα τα μη-παραδοσμένα & μη ληγμένα μηνύματα για ένα room.
     */
    @Query("""
        SELECT * FROM pending_messages 
        WHERE room_id = :roomId 
          AND delivered = 0 
          AND expires_at > :now
        ORDER BY created_at ASC
    """)
    /**
     * Uses the same pending filter and oldest-first order as getPendingForPeer, but keyed on
     * room_id instead of target_fingerprint.
     */
    suspend fun getPendingForRoom(roomId: String, now: Long = System.currentTimeMillis()): List<PendingMessage>

    /**
     * λαμβάνει όλα τα μη-παραδοσμένα & μη ληγμένα μηνύματα.
     */
    @Query("""
        SELECT * FROM pending_messages 
        WHERE delivered = 0 AND expires_at > :now
        ORDER BY created_at ASC
    """)
    suspend fun getAllPending(now: Long = System.currentTimeMillis()): List<PendingMessage>

    // ================================
    // COUNTS
    // ================================

    @Query("""
        SELECT COUNT(*) FROM pending_messages 
        WHERE target_fingerprint = :fingerprint 
          AND delivered = 0 
          AND expires_at > :now
    """)
    /**
     * COUNT(*) always yields one row, so this returns 0 rather than null when nothing is pending.
     */
    suspend fun getPendingCountForPeer(fingerprint: String, now: Long = System.currentTimeMillis()): Int

    /**
     * Counts what getAllPending would list. Each default reads the clock separately, so a row that
     * expires between two calls can make the count and the list differ unless both get the same
     * now.
     */
    @Query("""
        SELECT COUNT(*) FROM pending_messages 
        WHERE delivered = 0 AND expires_at > :now
    """)
    suspend fun getTotalPendingCount(now: Long = System.currentTimeMillis()): Int

    // ================================
    // DELIVERED MARKING
    // ================================

    @Query("UPDATE pending_messages SET delivered = 1, delivered_at = :deliveredAt WHERE message_id = :messageId")
    suspend fun markDelivered(messageId: String, deliveredAt: Long = System.currentTimeMillis())

    /**
     * Μαρκάρει πολλαπλά μηνύματα ως παραδοσμένα.
     */
    @Query("UPDATE pending_messages SET delivered = 1, delivered_at = :deliveredAt WHERE message_id IN (:messageIds)")
    suspend fun markDeliveredBatch(messageIds: List<String>, deliveredAt: Long = System.currentTimeMillis())

    /**
     * The increment happens inside SQL, so two concurrent calls both count. An unknown messageId
     * updates nothing and raises no error.
     */
    @Query("UPDATE pending_messages SET attempts = attempts + 1, last_attempt_at = :attemptTime WHERE message_id = :messageId")
    suspend fun incrementDeliveryAttempts(messageId: String, attemptTime: Long = System.currentTimeMillis())

    // ================================
    // CLEANUP
    // ================================

    /**
     * Διαγράφει όλα τα ληγμένα μηνύματα.
     */
    @Query("DELETE FROM pending_messages WHERE expires_at <= :now")
    suspend fun deleteExpired(now: Long = System.currentTimeMillis())

    /**
     * Διαγράφει παραδοσμένα μηνύματα παλαιότερα από timestamp.
     */
    @Query("DELETE FROM pending_messages WHERE delivered = 1 AND created_at < :olderThan")
    suspend fun deleteOldDelivered(olderThan: Long)

    /**
     * Removes every row for the fingerprint, whatever its delivered or expiry state.
     */
    @Query("DELETE FROM pending_messages WHERE target_fingerprint = :fingerprint")
    suspend fun deleteAllForPeer(fingerprint: String)

    @Query("DELETE FROM pending_messages WHERE message_id = :messageId")
    suspend fun delete(messageId: String)

    @Query("DELETE FROM pending_messages")
    suspend fun deleteAll()

    // ================================
    // EXISTENCE CHECKS
    // ================================

    @Query("SELECT EXISTS(SELECT 1 FROM pending_messages WHERE message_id = :messageId)")
    suspend fun exists(messageId: String): Boolean
}
