/*
 * Stores room messages in messages, keyed by roomId, and caps each room's history at maxMessages.
 * The observed list and the unread count skip rows hidden by softDelete, while the recent, since,
 * count, trim and last queries include them. insertWithCircularBuffer runs insert, getMessageCount
 * and deleteOldestMessages in one transaction so the cap holds after each write.
 */
package com.galvitor.chat.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.galvitor.chat.data.entities.Message
import com.galvitor.chat.data.entities.MessageStatus
import kotlinx.coroutines.flow.Flow

/**
 * Data Access Object for messages.
 */
@Dao
interface MessageDao {

    @Query("SELECT * FROM messages WHERE roomId = :roomId AND isHidden = 0 ORDER BY timestamp ASC")
    fun getMessagesForRoom(roomId: String): Flow<List<Message>>

    /**
     * Returns the newest limit rows, oldest first; with 10 rows and limit 4, the result is rows 7
     * to 10 in time order.
     */
    @Query("""
        SELECT * FROM (
            SELECT * FROM messages
            WHERE roomId = :roomId
            ORDER BY timestamp DESC
            LIMIT :limit
        ) ORDER BY timestamp ASC
    """)
    suspend fun getRecentMessages(roomId: String, limit: Int): List<Message>

    /**
     * since is exclusive, so a message stamped exactly at since is left out.
     */
    @Query("SELECT * FROM messages WHERE roomId = :roomId AND timestamp > :since ORDER BY timestamp ASC")
    suspend fun getMessagesSince(roomId: String, since: Long): List<Message>

    @Query("SELECT * FROM messages WHERE id = :messageId")
    suspend fun getMessageById(messageId: String): Message?

    @Query("""
        SELECT COUNT(*) FROM messages
        WHERE roomId = :roomId
        AND timestamp > :since
        AND isFromMe = 0
        AND readAt IS NULL
        AND isHidden = 0
    """)
    /**
     * Counts only incoming, unread, visible rows newer than since, and a row stamped exactly at
     * since is not counted.
     */
    suspend fun countUnreadMessages(roomId: String, since: Long): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(message: Message)

    /**
     * Each row in the list replaces any row it conflicts with; unlike insertWithCircularBuffer,
     * this applies no cap.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(messages: List<Message>)

    @Update
    suspend fun update(message: Message)

    @Delete
    suspend fun delete(message: Message)

    @Query("UPDATE messages SET status = :status WHERE id = :messageId")
    suspend fun updateStatus(messageId: String, status: MessageStatus)

    /**
     * The row stays in the table and still counts toward maxMessages.
     */
    @Query("UPDATE messages SET isHidden = 1 WHERE id = :messageId")
    suspend fun softDelete(messageId: String)

    @Query("DELETE FROM messages WHERE roomId = :roomId")
    suspend fun deleteAllForRoom(roomId: String)

    @Query("DELETE FROM messages WHERE id = :messageId")
    suspend fun deleteById(messageId: String)

    @Query("DELETE FROM messages")
    suspend fun deleteAll()

    @Query("SELECT COUNT(*) FROM messages WHERE roomId = :roomId")
    suspend fun getMessageCount(roomId: String): Int

    /**
     * Deletes the count rows of one room that have the earliest timestamps.
     */
    @Query("""
        DELETE FROM messages
        WHERE id IN (
            SELECT id FROM messages
            WHERE roomId = :roomId
            ORDER BY timestamp ASC
            LIMIT :count
        )
    """)
    suspend fun deleteOldestMessages(roomId: String, count: Int)

    /**
     * One transaction, so the count and the trim see the same rows and no other write lands
     * between them.
     */
    @Transaction
    suspend fun insertWithCircularBuffer(message: Message, maxMessages: Int = 4096) {
        insert(message)
        val count = getMessageCount(message.roomId)
        if (count > maxMessages) {
            // With the default 4096 and 4100 rows after the insert, the 4 oldest rows are removed.
            deleteOldestMessages(message.roomId, count - maxMessages)
        }
    }

    // Get the last message in a room
    @Query("SELECT * FROM messages WHERE roomId = :roomId ORDER BY timestamp DESC LIMIT 1")
    suspend fun getLastMessage(roomId: String): Message?
}
