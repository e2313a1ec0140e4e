package com.galvitor.chat

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import androidx.room.Room
import com.galvitor.chat.data.AppDatabase
import com.galvitor.chat.data.ChatRepository
import java.io.File
import kotlinx.coroutines.runBlocking

/**
 * A second device in the same test: its own preferences, database and identity, under a
 * name prefix, beside the app's own (which the program's start opens).
 */
class OtherDevice(base: Context, private val prefix: String) : ContextWrapper(base) {
    override fun getApplicationContext(): Context = this
    override fun getSharedPreferences(name: String, mode: Int): SharedPreferences = super.getSharedPreferences("$prefix$name", mode)
    override fun getDatabasePath(name: String): File = super.getDatabasePath("$prefix$name")

    /** This device's own ChatRepository, with its identity and key bundle made as unlock makes them. */
    val repository: ChatRepository by lazy {
        val database = Room.databaseBuilder(this, AppDatabase::class.java, AppDatabase.DATABASE_NAME).build()
        ChatRepository::class.java.getDeclaredConstructor(Context::class.java, AppDatabase::class.java)
            .apply { isAccessible = true }
            .newInstance(this, database)
            .also { runBlocking { it.getIdentityKeyPair(); it.getOrCreateKeyBundle(); it.loadCachedKeys() } }
    }
}
