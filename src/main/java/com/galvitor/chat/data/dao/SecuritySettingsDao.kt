/*
 * Works on a single-row settings table: every query and update targets id = 1. The column updates
 * have no effect until that row has been inserted. Failed-attempt counters are written and reset
 * here, and deleteAll removes the row entirely.
 */
package com.galvitor.chat.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.galvitor.chat.data.entities.SecuritySettings
import kotlinx.coroutines.flow.Flow

@Dao
interface SecuritySettingsDao {

    /**
     * Returns null until a row with id 1 exists.
     */
    @Query("SELECT * FROM security_settings WHERE id = 1 LIMIT 1")
    suspend fun getSettings(): SecuritySettings?

    @Query("SELECT * FROM security_settings WHERE id = 1 LIMIT 1")
    fun getSettingsFlow(): Flow<SecuritySettings?>

    /**
     * REPLACE lets the first insert create the row and later inserts overwrite it whole. Only an
     * object whose id is 1 is seen by the other queries.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(settings: SecuritySettings)

    @Update
    suspend fun update(settings: SecuritySettings)

    @Query("UPDATE security_settings SET skin = :skin WHERE id = 1")
    suspend fun updateSkin(skin: String)

    @Query("UPDATE security_settings SET nickname = :nickname, avatar_color = :colorHash WHERE id = 1")
    suspend fun updateIdentity(nickname: String?, colorHash: String?)

    @Query("SELECT passcode_hash FROM security_settings WHERE id = 1 LIMIT 1")
    suspend fun getPasscodeHash(): String?

    @Query("SELECT decoy_code_hash FROM security_settings WHERE id = 1 LIMIT 1")
    suspend fun getDecoyCodeHash(): String?

    @Query("SELECT kill_code_hash FROM security_settings WHERE id = 1 LIMIT 1")
    suspend fun getKillCodeHash(): String?

    @Query("UPDATE security_settings SET failed_attempts = :count, last_failed_attempt = :timestamp WHERE id = 1")
    suspend fun updateFailedAttempts(count: Int, timestamp: Long)

    /**
     * Clears last_failed_attempt to NULL as well as zeroing the count, undoing
     * updateFailedAttempts.
     */
    @Query("UPDATE security_settings SET failed_attempts = 0, last_failed_attempt = NULL WHERE id = 1")
    suspend fun resetFailedAttempts()

    @Query("UPDATE security_settings SET last_active_at = :timestamp WHERE id = 1")
    suspend fun updateLastActive(timestamp: Long)

    @Query("UPDATE security_settings SET setup_complete = 1, setup_completed_at = :timestamp WHERE id = 1")
    suspend fun markSetupComplete(timestamp: Long)

    @Query("SELECT setup_complete FROM security_settings WHERE id = 1 LIMIT 1")
    suspend fun isSetupComplete(): Boolean

    @Query("UPDATE security_settings SET language = :language WHERE id = 1")
    suspend fun updateLanguage(language: String?)

    @Query("DELETE FROM security_settings WHERE id = 1")
    suspend fun deleteAll()
}
