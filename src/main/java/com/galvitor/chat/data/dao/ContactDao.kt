/*
 * Reads and changes rows of the contacts table, with deletes by key and all single-column updates
 * matched on publicKeyClean. Lists come either as a Flow for observers or as a one-shot suspend
 * read. The main listings and the count leave out blocked contacts, which are reached only through
 * getBlockedContacts. Column updates write in place, so a key with no row changes nothing and
 * raises no error.
 */
package com.galvitor.chat.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.galvitor.chat.data.entities.Contact
import kotlinx.coroutines.flow.Flow

/**
 * Data Access Object for contacts.
 */
@Dao
interface ContactDao {

    /**
     * Favorites come first because isFavorite DESC puts 1 before 0, and within each group rows
     * sort by customName.
     */
    @Query("SELECT * FROM contacts WHERE isBlocked = 0 ORDER BY isFavorite DESC, customName ASC")
    fun getAllContacts(): Flow<List<Contact>>

    /**
     * Returns the same rows in the same order as getAllContacts, but reads them once instead of
     * observing them.
     */
    @Query("SELECT * FROM contacts WHERE isBlocked = 0 ORDER BY isFavorite DESC, customName ASC")
    suspend fun getAllContactsSync(): List<Contact>

    @Query("SELECT * FROM contacts WHERE isFavorite = 1 AND isBlocked = 0 ORDER BY customName ASC")
    fun getFavoriteContacts(): Flow<List<Contact>>

    @Query("SELECT * FROM contacts WHERE isVerified = 1 AND isBlocked = 0 ORDER BY customName ASC")
    fun getVerifiedContacts(): Flow<List<Contact>>

    @Query("SELECT * FROM contacts WHERE isBlocked = 1")
    fun getBlockedContacts(): Flow<List<Contact>>

    /**
     * Matches exactly on publicKeyClean, the same column the updates and deleteByPublicKey use, so
     * callers must pass keys in the same form everywhere.
     */
    @Query("SELECT * FROM contacts WHERE publicKeyClean = :publicKey")
    suspend fun getContactByPublicKey(publicKey: String): Contact?

    @Query("SELECT * FROM contacts WHERE identityKeyClean = :identityKey")
    suspend fun getContactByIdentityKey(identityKey: String): Contact?

    @Query("SELECT * FROM contacts WHERE keyFingerprint = :fingerprint")
    suspend fun getContactByFingerprint(fingerprint: String): Contact?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(contact: Contact)

    @Update
    suspend fun update(contact: Contact)

    @Delete
    suspend fun delete(contact: Contact)

    @Query("DELETE FROM contacts WHERE publicKeyClean = :publicKey")
    suspend fun deleteByPublicKey(publicKey: String)

    @Query("DELETE FROM contacts")
    suspend fun deleteAll()

    @Query("UPDATE contacts SET isFavorite = :favorite WHERE publicKeyClean = :publicKey")
    suspend fun setFavorite(publicKey: String, favorite: Boolean)

    @Query("UPDATE contacts SET isBlocked = :blocked WHERE publicKeyClean = :publicKey")
    suspend fun setBlocked(publicKey: String, blocked: Boolean)

    @Query("UPDATE contacts SET customName = :name WHERE publicKeyClean = :publicKey")
    suspend fun setCustomName(publicKey: String, name: String)

    @Query("UPDATE contacts SET notes = :notes WHERE publicKeyClean = :publicKey")
    suspend fun setNotes(publicKey: String, notes: String)

    /**
     * Sets isVerified to 1 and stamps verifiedAt; the safetyNumber argument is the value written
     * to verificationMethod.
     */
    @Query("UPDATE contacts SET isVerified = 1, verifiedAt = :timestamp, verificationMethod = :safetyNumber WHERE publicKeyClean = :publicKey")
    suspend fun markVerified(publicKey: String, timestamp: Long, safetyNumber: String)

    @Query("UPDATE contacts SET lastMessageAt = :timestamp WHERE publicKeyClean = :publicKey")
    suspend fun updateLastMessage(publicKey: String, timestamp: Long)

    @Query("UPDATE contacts SET lastSeenAt = :timestamp WHERE publicKeyClean = :publicKey")
    suspend fun updateLastSeen(publicKey: String, timestamp: Long)

    /**
     * Counts only unblocked contacts, so it matches the size of the list getAllContacts returns.
     */
    @Query("SELECT COUNT(*) FROM contacts WHERE isBlocked = 0")
    suspend fun getContactCount(): Int
}
