/*
 * Gives access to chat_rooms. Flow queries keep room lists live and split them by is_archived,
 * while suspend calls read one room, change single columns by id or bump counters in SQL. Unread
 * state moves in two steps: incrementUnreadAndMessageCount raises unread_count by one per incoming
 * message, and markAsRead sets it back to 0 while stamping last_opened_at.
 */
package com.galvitor.chat.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.galvitor.chat.data.entities.ChatRoom
import kotlinx.coroutines.flow.Flow

@Dao
interface RoomDao {

    /**
     * Active rooms sort first by the manual sort_order. last_opened_at, most recent first, only
     * breaks ties, so rooms left at the default order of 0 fall back to recency.
     */
    @Query("SELECT * FROM chat_rooms WHERE is_archived = 0 ORDER BY sort_order ASC, last_opened_at DESC")
    fun getAllRooms(): Flow<List<ChatRoom>>

    @Query("SELECT * FROM chat_rooms WHERE is_archived = 1 ORDER BY last_opened_at DESC")
    fun getArchivedRooms(): Flow<List<ChatRoom>>

    @Query("SELECT * FROM chat_rooms WHERE id = :roomId")
    suspend fun getRoomById(roomId: String): ChatRoom?

    @Query("SELECT * FROM chat_rooms WHERE passphrase_hash = :hash LIMIT 1")
    suspend fun getRoomByPassphraseHash(hash: String): ChatRoom?

    @Query("SELECT * FROM chat_rooms WHERE is_archived = 0 ORDER BY unread_count DESC, last_opened_at DESC")
    fun getRoomsSortedByUnread(): Flow<List<ChatRoom>>

    /**
     * Counts only non-archived rooms, so it matches the size of the getAllRooms list rather than
     * the total number of rows.
     */
    @Query("SELECT COUNT(*) FROM chat_rooms WHERE is_archived = 0")
    suspend fun getRoomCount(): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(room: ChatRoom)

    @Update
    suspend fun update(room: ChatRoom)

    /**
     * Sets an absolute value, unlike the in-SQL increments further down, which add to the stored
     * count.
     */
    @Query("UPDATE chat_rooms SET unread_count = :count WHERE id = :roomId")
    suspend fun updateUnreadCount(roomId: String, count: Int)

    @Query("UPDATE chat_rooms SET name = :name WHERE id = :roomId")
    suspend fun updateRoomName(roomId: String, name: String)

    @Query("UPDATE chat_rooms SET pinned_message_id = :messageId WHERE id = :roomId")
    suspend fun setPinnedMessage(roomId: String, messageId: String?)

    /**
     * Room stores the Boolean as 1 or 0, which moves the room between the getAllRooms and
     * getArchivedRooms flows.
     */
    @Query("UPDATE chat_rooms SET is_archived = :archived WHERE id = :roomId")
    suspend fun setArchived(roomId: String, archived: Boolean)

    @Query("UPDATE chat_rooms SET last_opened_at = :timestamp, unread_count = 0 WHERE id = :roomId")
    suspend fun markAsRead(roomId: String, timestamp: Long)

    @Delete
    suspend fun delete(room: ChatRoom)

    @Query("DELETE FROM chat_rooms WHERE id = :roomId")
    suspend fun deleteById(roomId: String)

    /**
     * Ενημερώνει atomically την καταμέτρηση μηνυμάτων και τον μετρητή unread
     * για ένα δωμάτιο.
     */
    @Query("UPDATE chat_rooms SET total_message_count = total_message_count + 1, unread_count = unread_count + 1, last_message_at = :timestamp WHERE id = :roomId")
    suspend fun incrementUnreadAndMessageCount(roomId: String, timestamp: Long)

    /** For the user's own messages: counted, but not unread. */
    @Query("UPDATE chat_rooms SET total_message_count = total_message_count + 1, last_message_at = :timestamp WHERE id = :roomId")
    suspend fun incrementMessageCount(roomId: String, timestamp: Long)

    @Query("DELETE FROM chat_rooms")
    suspend fun deleteAll()
}
