/*
 * Declares the Room database over nine entity tables and hands out one shared instance per
 * process, opened through SQLCipher's SupportFactory with the given passphrase. getInstance builds
 * it lazily under the companion's lock, and close clears that shared reference so the next
 * getInstance builds a new one. Once built, later getInstance calls return the same instance and
 * ignore the passphrase they pass. The ratchet session DAO is built by hand and cached per
 * database instance, while Room generates the other DAOs from the abstract getters.
 */
package com.galvitor.chat.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.galvitor.chat.data.dao.ContactDao
import com.galvitor.chat.data.dao.DirectMessageDao
import com.galvitor.chat.data.dao.DtnMessageDao
import com.galvitor.chat.data.dao.KeyBundleDao
import com.galvitor.chat.data.dao.MessageDao
import com.galvitor.chat.data.dao.PendingMessageDao
import com.galvitor.chat.data.dao.RatchetSessionDao
import com.galvitor.chat.data.dao.RatchetSessionDao_Impl
import com.galvitor.chat.data.dao.RoomDao
import com.galvitor.chat.data.dao.SecuritySettingsDao
import com.galvitor.chat.data.entities.ChatRoom
import com.galvitor.chat.data.entities.Contact
import com.galvitor.chat.data.entities.DirectMessage
import com.galvitor.chat.data.entities.DtnMessage
import com.galvitor.chat.data.entities.KeyBundle
import com.galvitor.chat.data.entities.Message
import com.galvitor.chat.data.entities.PendingMessage
import com.galvitor.chat.data.entities.RatchetSession
import com.galvitor.chat.data.entities.SecuritySettings
import net.sqlcipher.database.SupportFactory

/** The app's database, encrypted with a passphrase derived from the passcode (SQLCipher). */
@Database(
    entities = [
        ChatRoom::class, Message::class, Contact::class, DirectMessage::class, SecuritySettings::class,
        RatchetSession::class, KeyBundle::class, PendingMessage::class, DtnMessage::class
    ],
    version = 1,
    exportSchema = false
)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun roomDao(): RoomDao
    abstract fun messageDao(): MessageDao
    abstract fun contactDao(): ContactDao
    abstract fun directMessageDao(): DirectMessageDao
    abstract fun securitySettingsDao(): SecuritySettingsDao
    abstract fun keyBundleDao(): KeyBundleDao
    abstract fun pendingMessageDao(): PendingMessageDao
    abstract fun dtnMessageDao(): DtnMessageDao

    /**
     * Volatile so that a DAO published by one thread is seen by the unlocked read on another
     * thread.
     */
    @Volatile private var ratchetSessions: RatchetSessionDao? = null

    /** Concrete, so Room generates no impl: the hand-written RatchetSessionDao_Impl is the one. */
    fun ratchetSessionDao(): RatchetSessionDao =
        ratchetSessions ?: synchronized(this) {
            // This second check runs under the lock, so two threads that both saw null still
            // create only one RatchetSessionDao_Impl.
            ratchetSessions ?: RatchetSessionDao_Impl(this).also { ratchetSessions = it }
        }

    override fun close() {
        super.close()
        // This locks the companion, the same lock getInstance takes. The identity check means that
        // closing an older, replaced instance leaves a newer INSTANCE in place.
        synchronized(AppDatabase) { if (INSTANCE === this) INSTANCE = null }
    }

    companion object {
        /**
         * The database file name under the app's database directory. A new passphrase cannot open
         * an existing file with this name.
         */
        const val DATABASE_NAME = "calcchat.db"

        @Volatile private var INSTANCE: AppDatabase? = null

        fun getInstance(context: Context, passphrase: ByteArray): AppDatabase =
            INSTANCE ?: synchronized(this) {
                // The application context is used so the process-wide singleton does not hold the
                // caller's Activity.
                INSTANCE ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, DATABASE_NAME)
                    .openHelperFactory(SupportFactory(passphrase))
                    .build()
                    .also { INSTANCE = it }
            }
    }
}
