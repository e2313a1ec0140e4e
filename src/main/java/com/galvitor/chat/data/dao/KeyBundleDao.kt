/*
 * Keeps the local key bundle as a row in key_bundle, and every id parameter defaults to primary,
 * so callers normally work with a single row. The signed prekey and the one-time prekeys can each
 * be rewritten in place without replacing the whole bundle.
 */
package com.galvitor.chat.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.galvitor.chat.data.entities.KeyBundle

@Dao
interface KeyBundleDao {
    @Query("SELECT * FROM key_bundle WHERE id = :id")
    suspend fun getBundle(id: String = "primary"): KeyBundle?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(bundle: KeyBundle)

    @Update
    suspend fun update(bundle: KeyBundle)

    @Query("UPDATE key_bundle SET signedPreKeyPublic = :publicKey, signedPreKey = :privateKey, signedPreKeySignature = :signature, signedPreKeyTimestamp = :timestamp WHERE id = :id")
    suspend fun updateSignedPreKey(id: String = "primary", publicKey: String, privateKey: String, signature: String, timestamp: Long)

    /**
     * keys is stored as one string, and timestamp defaults to the time of each call; unlike
     * updateSignedPreKey, this update also sets updatedAt.
     */
    @Query("UPDATE key_bundle SET oneTimePreKeys = :keys, updatedAt = :timestamp WHERE id = :id")
    suspend fun updateOneTimePreKeys(id: String = "primary", keys: String, timestamp: Long = System.currentTimeMillis())

    @Query("DELETE FROM key_bundle WHERE id = :id")
    suspend fun delete(id: String = "primary")

    @Query("DELETE FROM key_bundle")
    suspend fun deleteAll()
}
