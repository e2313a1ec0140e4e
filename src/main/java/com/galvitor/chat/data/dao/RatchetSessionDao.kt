/*
 * Reads and writes ratchet_sessions by contact_key through suspend calls. getAllSessions returns a
 * Flow that re-emits, newest last_message_at first, whenever the table changes.
 */
package com.galvitor.chat.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.galvitor.chat.data.entities.RatchetSession
import kotlinx.coroutines.flow.Flow

@Dao
interface RatchetSessionDao {

    @Query("SELECT * FROM ratchet_sessions WHERE contact_key = :contactKey")
    suspend fun getSessionForContact(contactKey: String): RatchetSession?

    @Query("SELECT * FROM ratchet_sessions ORDER BY last_message_at DESC")
    fun getAllSessions(): Flow<List<RatchetSession>>

    /**
     * REPLACE overwrites the whole row on a key conflict. In contrast, update below changes only a
     * row whose primary key already exists and does nothing otherwise.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(session: RatchetSession)

    @Update
    suspend fun update(session: RatchetSession)

    @Query("UPDATE ratchet_sessions SET last_message_at = :timestamp WHERE contact_key = :contactKey")
    suspend fun updateLastMessage(contactKey: String, timestamp: Long)

    @Query("DELETE FROM ratchet_sessions WHERE contact_key = :contactKey")
    suspend fun deleteForContact(contactKey: String)

    @Query("DELETE FROM ratchet_sessions")
    suspend fun deleteAll()

    /**
     * Returns a one-shot snapshot in no stated order, unlike the live, sorted getAllSessions.
     */
    @Query("SELECT * FROM ratchet_sessions")
    suspend fun getAllSessionsSync(): List<RatchetSession>
}
