/*
 * Stores one-to-one messages per contact in direct_messages and caps each contact's history.
 * Hidden rows stay in the table. The observed conversation list and the unread count skip them,
 * while the recent, last, count and trim queries include them. insertWithCircularBuffer runs
 * insert, getMessageCount and deleteOldestMessages in one transaction so the cap holds after each
 * write.
 */
package com.galvitor.chat.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.galvitor.chat.data.entities.DirectMessage
import com.galvitor.chat.data.entities.MessageStatus
import kotlinx.coroutines.flow.Flow

/**
 * Data Access Object for direct messages.
 */
@Dao
interface DirectMessageDao {

    @Query("SELECT * FROM direct_messages WHERE contactPublicKey = :contactKey AND isHidden = 0 ORDER BY timestamp ASC")
    fun getMessagesForContact(contactKey: String): Flow<List<DirectMessage>>

    /**
     * The inner query takes the newest limit rows and the outer one puts them back in time order;
     * with ten messages and limit 3, the result is the 8th, 9th and 10th, oldest first.
     */
    @Query("""
        SELECT * FROM (
            SELECT * FROM direct_messages
            WHERE contactPublicKey = :contactKey
            ORDER BY timestamp DESC
            LIMIT :limit
        ) ORDER BY timestamp ASC
    """)
    suspend fun getRecentMessages(contactKey: String, limit: Int): List<DirectMessage>

    @Query("SELECT * FROM direct_messages WHERE id = :messageId")
    suspend fun getMessageById(messageId: String): DirectMessage?

    @Query("""
        SELECT COUNT(*) FROM direct_messages
        WHERE contactPublicKey = :contactKey
        AND isFromMe = 0
        AND readAt IS NULL
        AND isHidden = 0
    """)
    suspend fun countUnreadMessages(contactKey: String): Int

    /**
     * REPLACE overwrites the conflicting row instead of failing, so inserting the same message
     * again does not fail.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(message: DirectMessage)

    @Update
    suspend fun update(message: DirectMessage)

    @Query("UPDATE direct_messages SET status = :status WHERE id = :messageId")
    suspend fun updateStatus(messageId: String, status: MessageStatus)

    /**
     * The row stays, so hidden messages still count toward the buffer cap and can be trimmed like
     * any other.
     */
    @Query("UPDATE direct_messages SET isHidden = 1 WHERE id = :messageId")
    suspend fun softDelete(messageId: String)

    @Query("DELETE FROM direct_messages WHERE contactPublicKey = :contactKey")
    suspend fun deleteAllForContact(contactKey: String)

    @Query("DELETE FROM direct_messages")
    suspend fun deleteAll()

    @Query("SELECT COUNT(*) FROM direct_messages WHERE contactPublicKey = :contactKey")
    suspend fun getMessageCount(contactKey: String): Int

    /**
     * The subquery picks one contact's rows by ascending timestamp, so only the count earliest
     * rows are removed.
     */
    @Query("""
        DELETE FROM direct_messages
        WHERE id IN (
            SELECT id FROM direct_messages
            WHERE contactPublicKey = :contactKey
            ORDER BY timestamp ASC
            LIMIT :count
        )
    """)
    suspend fun deleteOldestMessages(contactKey: String, count: Int)

    /**
     * Room runs the body in one transaction, so no other write can land between the count and the
     * trim.
     */
    @Transaction
    suspend fun insertWithCircularBuffer(message: DirectMessage, maxMessages: Int = 1024) {
        insert(message)
        val count = getMessageCount(message.contactPublicKey)
        if (count > maxMessages) {
            // With maxMessages 1024 and 1025 rows after the insert, the single earliest row is
            // deleted, which is the new row itself if its timestamp is the earliest.
            deleteOldestMessages(message.contactPublicKey, count - maxMessages)
        }
    }

    /**
     * Includes hidden rows, unlike getMessagesForContact.
     */
    @Query("SELECT * FROM direct_messages WHERE contactPublicKey = :contactKey ORDER BY timestamp DESC LIMIT 1")
    suspend fun getLastMessage(contactKey: String): DirectMessage?
}
