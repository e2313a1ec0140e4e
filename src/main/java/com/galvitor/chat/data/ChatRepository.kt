/*
 * Stores and serves the chat app's data over the DAOs of one AppDatabase: group rooms and their
 * messages, contacts, direct messages, ratchet sessions, the X3DH key bundle, security settings
 * and a queue of outgoing packets. Most suspend calls move onto the IO dispatcher. The class is a
 * process-wide singleton: initialize opens the database with a passphrase and must run before
 * getInstance, and clear closes it. The identity key lives in SecureStorage's encrypted prefs. It
 * and the pre-keys are cached in memory, and getPreKeyBundle and getMyFingerprint read only those
 * caches.
 */
package com.galvitor.chat.data

import android.content.Context
import android.util.Base64
import com.galvitor.chat.crypto.Ed25519
import com.galvitor.chat.crypto.X25519
import com.galvitor.chat.crypto.X3DH
import com.galvitor.chat.data.dao.ContactDao
import com.galvitor.chat.data.dao.DirectMessageDao
import com.galvitor.chat.data.dao.KeyBundleDao
import com.galvitor.chat.data.dao.MessageDao
import com.galvitor.chat.data.dao.PendingMessageDao
import com.galvitor.chat.data.dao.RatchetSessionDao
import com.galvitor.chat.data.dao.RoomDao
import com.galvitor.chat.data.dao.SecuritySettingsDao
import com.galvitor.chat.data.entities.ChatRoom
import com.galvitor.chat.data.entities.Contact
import com.galvitor.chat.data.entities.DeadManAction
import com.galvitor.chat.data.entities.DirectMessage
import com.galvitor.chat.data.entities.KeyBundle
import com.galvitor.chat.data.entities.Message
import com.galvitor.chat.data.entities.MessageStatus
import com.galvitor.chat.data.entities.MessageType
import com.galvitor.chat.data.entities.PendingMessage
import com.galvitor.chat.data.entities.RatchetSession
import com.galvitor.chat.data.entities.SecuritySettings
import com.galvitor.chat.security.SecureStorage
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The constructor is private, so instances come only from the companion's initialize, which passes
 * the application context.
 */
class ChatRepository private constructor(
    private val context: Context,
    private val database: AppDatabase
) {
    private val roomDao = database.roomDao()
    internal val messageDao = database.messageDao()
    private val contactDao = database.contactDao()
    private val directMessageDao = database.directMessageDao()
    private val securitySettingsDao = database.securitySettingsDao()
    private val ratchetSessionDao = database.ratchetSessionDao()
    private val keyBundleDao = database.keyBundleDao()
    internal val pendingMessageDao = database.pendingMessageDao()
    internal val dtnMessageDao = database.dtnMessageDao()

    /**
     * Set only by getIdentityKeyPair. Until that has run, getPreKeyBundle returns null and
     * fingerprints are not taken from a real key.
     */
    private var cachedIdentity: X3DH.IdentityKeyPair? = null
    // One caller at a time creates the identity or takes a one-time pre-key
    private val identityMutex = Mutex()
    private val preKeyMutex = Mutex()
    /**
     * Mirrors the signed pre-key in the stored bundle row. It is filled by createAndSaveKeyBundle
     * or loadCachedKeys and replaced on rotation.
     */
    private var cachedSignedPreKey: X25519.KeyPair? = null
    /**
     * In-memory copy of the stored one-time pre-key list. Its first element is the key offered by
     * getPreKeyBundle and removed by consumeOneTimePreKey.
     */
    private var cachedOneTimePreKeys: MutableList<X25519.KeyPair> = mutableListOf()

    fun getAllRooms(): Flow<List<ChatRoom>> = roomDao.getAllRooms()

    fun getArchivedRooms(): Flow<List<ChatRoom>> = roomDao.getArchivedRooms()

    suspend fun getRoomById(roomId: String): ChatRoom? = roomDao.getRoomById(roomId)

    suspend fun createRoom(name: String, passphrase: String, nickname: String): ChatRoom {
        return withContext(Dispatchers.IO) {
            // The id the chat screen's savers use: "room_" and this device's fingerprint in the room
            val roomId = "room_${roomFingerprint(passphrase)}"
            // The hash is deterministic, so joinRoom can find this room again from the passphrase
            // alone without decrypting anything.
            val passphraseHash = hashPassphrase(passphrase)
            val encryptedPassphrase = encryptPassphrase(passphrase)
            val now = System.currentTimeMillis()

            val room = ChatRoom(
                id = roomId,
                name = name,
                passphraseHash = passphraseHash,
                encryptedPassphrase = encryptedPassphrase,
                createdAt = now,
                lastOpenedAt = now,
                myNickname = nickname
            )

            roomDao.insert(room)
            room
        }
    }

    /**
     * Finds an existing room by passphrase hash before creating one. For an existing room only the
     * nickname can change; the name argument is used only when a new room is created.
     */
    suspend fun joinRoom(name: String, passphrase: String, nickname: String): ChatRoom {
        return withContext(Dispatchers.IO) {
            val passphraseHash = hashPassphrase(passphrase)

            val existing = roomDao.getRoomByPassphraseHash(passphraseHash)
            if (existing != null) {
                val updated = existing.copy(myNickname = nickname)
                // Skips the database write when the nickname is unchanged, but the returned copy
                // is equal either way.
                if (existing.myNickname != nickname) {
                    roomDao.update(updated)
                }
                updated
            } else {
                // createRoom starts its own withContext on the same IO dispatcher, which simply
                // nests here.
                createRoom(name, passphrase, nickname)
            }
        }
    }

    suspend fun deleteRoom(roomId: String) {
        withContext(Dispatchers.IO) {
            // The room's messages are removed before the room row, so no messages remain pointing
            // at a deleted room id.
            messageDao.deleteAllForRoom(roomId)
            roomDao.deleteById(roomId)
        }
    }

    suspend fun markRoomAsRead(roomId: String) {
        withContext(Dispatchers.IO) {
            roomDao.markAsRead(roomId, System.currentTimeMillis())
        }
    }

    /**
     * Returns null when no room has that id. Otherwise the result is whatever decryptPassphrase
     * yields, including its failure value.
     */
    suspend fun getDecryptedPassphrase(roomId: String): String? {
        return withContext(Dispatchers.IO) {
            val room = roomDao.getRoomById(roomId) ?: return@withContext null
            decryptPassphrase(room.encryptedPassphrase)
        }
    }

    fun getMessagesForRoom(roomId: String): Flow<List<Message>> = messageDao.getMessagesForRoom(roomId)

    /**
     * The list from the DAO is reversed before it is returned. getRecentDirectMessages does the
     * same for direct messages.
     */
    suspend fun getRecentMessages(roomId: String, limit: Int = 50): List<Message> =
        messageDao.getRecentMessages(roomId, limit).reversed()

    suspend fun saveReceivedMessage(
        roomId: String,
        messageId: String,
        content: String,
        senderNickname: String,
        senderFingerprint: String,
        timestamp: Long
    ): Message {
        return withContext(Dispatchers.IO) {
            // Derived from both nickname and fingerprint, so the same sender keeps the same color
            // across messages.
            val colorHash = generateColorHash(senderNickname, senderFingerprint)
            val message = Message(
                id = messageId,
                roomId = roomId,
                senderNickname = senderNickname,
                senderColorHash = colorHash,
                senderFingerprint = senderFingerprint,
                content = content,
                timestamp = timestamp,
                receivedAt = System.currentTimeMillis(),
                type = MessageType.CHAT,
                status = MessageStatus.DELIVERED,
                isMine = false
            )

            messageDao.insertWithCircularBuffer(message)
            // A received message raises both the unread and the total count, while saveSentMessage
            // raises only the total.
            roomDao.incrementUnreadAndMessageCount(roomId, System.currentTimeMillis())

            message
        }
    }

    /**
     * The caller may pass its own messageId, so the same id can also be used elsewhere, for
     * example in queuePendingMessage. Otherwise a random UUID is used.
     */
    suspend fun saveSentMessage(
        roomId: String,
        content: String,
        status: MessageStatus = MessageStatus.PENDING,
        messageId: String = UUID.randomUUID().toString()
    ): Message {
        return withContext(Dispatchers.IO) {
            // Sender name and color come from cachedNickname and cachedColorHash, which hold their
            // defaults until setNickname runs.
            val message = Message(
                id = messageId,
                roomId = roomId,
                senderNickname = cachedNickname,
                senderColorHash = cachedColorHash,
                senderFingerprint = getMyFingerprint(),
                content = content,
                timestamp = System.currentTimeMillis(),
                receivedAt = System.currentTimeMillis(),
                status = status,
                isMine = true
            )

            messageDao.insertWithCircularBuffer(message)
            roomDao.incrementMessageCount(roomId, System.currentTimeMillis())

            message
        }
    }

    suspend fun updateMessageStatus(messageId: String, status: MessageStatus) {
        messageDao.updateStatus(messageId, status)
    }

    suspend fun messageExists(messageId: String): Boolean {
        return messageDao.getMessageById(messageId) != null
    }

    fun getAllContactsFlow(): Flow<List<Contact>> = contactDao.getAllContacts()

    suspend fun getAllContacts(): List<Contact> = withContext(Dispatchers.IO) {
        contactDao.getAllContactsSync()
    }

    suspend fun getContactByPublicKey(publicKey: String): Contact? =
        contactDao.getContactByPublicKey(publicKey)

    suspend fun getContactByIdentityKey(identityKey: String): Contact? =
        contactDao.getContactByIdentityKey(identityKey)

    suspend fun saveContact(contact: Contact) {
        withContext(Dispatchers.IO) {
            contactDao.insert(contact)
        }
    }

    suspend fun getContactByFingerprint(fingerprint: String): Contact? =
        contactDao.getContactByFingerprint(fingerprint)

    suspend fun updateContactLastMessage(publicKey: String) {
        withContext(Dispatchers.IO) {
            contactDao.updateLastMessage(publicKey, System.currentTimeMillis())
        }
    }

    suspend fun getRatchetSession(contactKey: String): RatchetSession? =
        ratchetSessionDao.getSessionForContact(contactKey)

    suspend fun saveRatchetSession(session: RatchetSession) {
        withContext(Dispatchers.IO) {
            ratchetSessionDao.insert(session)
        }
    }

    suspend fun loadAllRatchetSessions(): List<RatchetSession> =
        ratchetSessionDao.getAllSessionsSync()

    suspend fun deleteRatchetSession(contactKey: String) {
        withContext(Dispatchers.IO) {
            ratchetSessionDao.deleteForContact(contactKey)
        }
    }

    /**
     * Creates the bundle only when no row exists, so one stored bundle is reused on every later
     * call.
     */
    suspend fun getOrCreateKeyBundle(): KeyBundle {
        return withContext(Dispatchers.IO) {
            keyBundleDao.getBundle() ?: createAndSaveKeyBundle()
        }
    }

    /**
     * Needs the identity key first, because the signed pre-key's public key is signed with the
     * identity private key. A peer can then check that signature against the identity public key
     * in the bundle. One hundred one-time pre-keys are generated and the single row is stored
     * under id "primary", the id every later update uses.
     */
    private suspend fun createAndSaveKeyBundle(): KeyBundle {
        val identity = getIdentityKeyPair()
        val signedPreKey = X3DH.generateSignedPreKey()
        val signature = Ed25519.sign(signedPreKey.publicKey, identity.privateKey)
        val oneTimePreKeys = X3DH.generateOneTimePreKeys(100)
        val now = System.currentTimeMillis()

        val bundle = KeyBundle(
            id = "primary",
            identityPublicKey = identity.publicKeyBase64(),
            identityPrivateKey = identity.privateKeyBase64(),
            signedPreKeyPublic = signedPreKey.publicKeyBase64(),
            signedPreKeyPrivate = signedPreKey.privateKeyBase64(),
            signedPreKeySignature = Base64.encodeToString(signature, Base64.NO_WRAP),
            signedPreKeyTimestamp = now,
            oneTimePreKeys = serializeOneTimePreKeys(oneTimePreKeys),
            createdAt = now,
            lastRotatedAt = now
        )

        keyBundleDao.insert(bundle)
        // The caches are set only after the insert, so they match what was stored.
        cachedSignedPreKey = signedPreKey
        cachedOneTimePreKeys = oneTimePreKeys.toMutableList()
        return bundle
    }

    /**
     * Rebuilds the pre-key caches from the stored row after start-up. If no bundle exists yet,
     * nothing changes.
     */
    suspend fun loadCachedKeys() {
        withContext(Dispatchers.IO) {
            val bundle = keyBundleDao.getBundle() ?: return@withContext
            cachedSignedPreKey = X25519.keyPairFromBase64(
                bundle.signedPreKeyPublic,
                bundle.signedPreKeyPrivate
            )
            cachedOneTimePreKeys = deserializeOneTimePreKeys(bundle.oneTimePreKeys).toMutableList()
        }
    }

    suspend fun checkAndRotateSignedPreKey(): Boolean {
        return withContext(Dispatchers.IO) {
            val bundle = keyBundleDao.getBundle() ?: return@withContext false
            val identity = getIdentityKeyPair()

            // Whole days, rounded down by integer division of milliseconds by 86,400,000. For
            // example, 6 days 23 hours gives 6, so there is no rotation; exactly 7 days gives 7,
            // so the key rotates.
            val ageDays = (System.currentTimeMillis() - bundle.signedPreKeyTimestamp) / (24 * 60 * 60 * 1000)
            // The signed pre-key is rotated once it is at least a week old
            if (ageDays < 7L) {
                android.util.Log.d("ChatRepository", "Signed pre-key is $ageDays days old, no rotation needed")
                return@withContext false
            }

            android.util.Log.d("ChatRepository", "Signed pre-key is $ageDays days old, rotating...")

            // Only the signed pre-key and its signature and timestamp are replaced; the one-time
            // pre-keys stay as they are.
            val newSignedPreKey = X3DH.generateSignedPreKey()
            val newSignature = Ed25519.sign(newSignedPreKey.publicKey, identity.privateKey)
            val timestamp = System.currentTimeMillis()

            keyBundleDao.updateSignedPreKey(
                id = "primary",
                publicKey = newSignedPreKey.publicKeyBase64(),
                privateKey = newSignedPreKey.privateKeyBase64(),
                signature = Base64.encodeToString(newSignature, Base64.NO_WRAP),
                timestamp = timestamp
            )

            cachedSignedPreKey = newSignedPreKey
            android.util.Log.d("ChatRepository", "Signed pre-key rotated successfully")
            true
        }
    }

    /**
     * Reads only the in-memory caches and does no IO. It returns null if the identity or signed
     * pre-key is not loaded. The first one-time key is offered without removing it, and opk is
     * null when the pool is empty.
     */
    fun getPreKeyBundle(): X3DH.PreKeyBundle? {
        val identity = cachedIdentity ?: return null
        val spk = cachedSignedPreKey ?: return null
        val opk = cachedOneTimePreKeys.firstOrNull()
        return X3DH.createPreKeyBundle(identity, spk, opk)
    }

    fun getCachedSignedPreKey(): X25519.KeyPair? = cachedSignedPreKey

    /**
     * Takes the same first key that getPreKeyBundle offers, under preKeyMutex, so two callers
     * never receive the same one-time key.
     */
    suspend fun consumeOneTimePreKey(): X25519.KeyPair? {
        return withContext(Dispatchers.IO) {
            preKeyMutex.withLock {
                // withLock is inline, so this non-local return still releases the mutex.
                if (cachedOneTimePreKeys.isEmpty()) return@withContext null

                val oneTimePreKey = cachedOneTimePreKeys.removeAt(0)

                // The shortened list is written before any refill, so the used key is gone from
                // storage even if the refill step does not finish.
                keyBundleDao.updateOneTimePreKeys("primary", serializeOneTimePreKeys(cachedOneTimePreKeys))

                // Refill the pool when it runs low
                if (cachedOneTimePreKeys.size < 10) {
                    val newKeys = X3DH.generateOneTimePreKeys(100)
                    cachedOneTimePreKeys.addAll(newKeys)
                    keyBundleDao.updateOneTimePreKeys("primary", serializeOneTimePreKeys(cachedOneTimePreKeys))
                }

                oneTimePreKey
            }
        }
    }

    /**
     * Writes a JSON array of objects holding a Base64 "pub" and "priv" each.
     * deserializeOneTimePreKeys reads the same shape back.
     */
    private fun serializeOneTimePreKeys(keys: List<X25519.KeyPair>): String {
        val array = JSONArray()
        keys.forEach { key ->
            val obj = JSONObject()
            obj.put("pub", key.publicKeyBase64())
            obj.put("priv", key.privateKeyBase64())
            array.put(obj)
        }
        return array.toString()
    }

    private fun deserializeOneTimePreKeys(json: String): List<X25519.KeyPair> {
        return try {
            val array = JSONArray(json)
            (0 until array.length()).map { i ->
                val obj = array.getJSONObject(i)
                X25519.keyPairFromBase64(obj.getString("pub"), obj.getString("priv"))
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun getDirectMessagesForContact(contactKey: String): Flow<List<DirectMessage>> =
        directMessageDao.getMessagesForContact(contactKey)

    suspend fun getRecentDirectMessages(contactKey: String, limit: Int = 50): List<DirectMessage> =
        directMessageDao.getRecentMessages(contactKey, limit).reversed()

    suspend fun saveDirectMessage(message: DirectMessage) {
        withContext(Dispatchers.IO) {
            directMessageDao.insertWithCircularBuffer(message)
            // Saving a direct message also stamps the contact's last-message time, which
            // updateContactLastMessage does on its own.
            contactDao.updateLastMessage(message.contactPublicKey, System.currentTimeMillis())
        }
    }

    suspend fun updateDirectMessageStatus(messageId: String, status: MessageStatus) {
        directMessageDao.updateStatus(messageId, status)
    }

    private fun hashPassphrase(passphrase: String): String {
        // SHA-256 of the passphrase's UTF-8 bytes, Base64 without line breaks. The same passphrase
        // always gives the same string.
        val digest = MessageDigest.getInstance("SHA-256")
        return Base64.encodeToString(digest.digest(passphrase.toByteArray()), Base64.NO_WRAP)
    }

    private fun encryptPassphrase(passphrase: String): String {
        val salt = SecureStorage.getSalt(context)
            ?: return Base64.encodeToString(passphrase.toByteArray(), Base64.NO_WRAP)

        // The key comes from passphraseKey with the device salt, so decryptPassphrase can recover
        // the text only with the same salt and stored secret.
        return SecureStorage.encrypt(passphrase.toByteArray(), passphraseKey(salt))
    }

    private fun decryptPassphrase(encrypted: String): String {
        // Any failure, such as a wrong key or malformed input, is caught and an empty string is
        // returned.
        return try {
            val salt = SecureStorage.getSalt(context) ?: return String(Base64.decode(encrypted, Base64.NO_WRAP))
            String(SecureStorage.decrypt(encrypted, passphraseKey(salt)))
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Room passphrases are kept under a key from this device's secret (the passcode hash in the
     * encrypted prefs), so they can be read back without knowing them.
     */
    private fun passphraseKey(salt: ByteArray) = SecureStorage.deriveKey(
        SecureStorage.getEncryptedPrefs(context).getString("passcode_hash", null) ?: "", salt
    )

    private fun generateColorHash(nickname: String, fingerprint: String): String =
        SecureStorage.generateColorHash(nickname, fingerprint)

    /**
     * Used by saveSentMessage for every outgoing message. setNickname updates it together with
     * cachedColorHash.
     */
    internal var cachedNickname: String = "Anonymous"
    internal var cachedColorHash: String = "#4CAF50"

    /**
     * Checks the cache, then the encrypted prefs, and only then generates a new pair. The mutex
     * keeps two first callers from each generating and storing a different identity.
     */
    suspend fun getIdentityKeyPair(): X3DH.IdentityKeyPair {
        return withContext(Dispatchers.IO) { identityMutex.withLock {
            // A non-local return from the inline withLock, so the lock is released on this fast
            // path as well.
            cachedIdentity?.let { return@withContext it }

            val prefs = SecureStorage.getEncryptedPrefs(context)
            val storedPublic = prefs.getString("identity_public_key", null)
            val storedPrivate = prefs.getString("identity_private_key", null)

            if (storedPublic != null && storedPrivate != null) {
                val identity = X3DH.IdentityKeyPair.fromBase64(storedPublic, storedPrivate)
                cachedIdentity = identity
                identity
            } else {
                val newIdentity = X3DH.generateIdentityKeyPair()
                // apply() writes the prefs in the background. The new pair is cached right away,
                // so later calls in this process do not depend on that write having finished.
                prefs.edit()
                    .putString("identity_public_key", newIdentity.publicKeyBase64())
                    .putString("identity_private_key", newIdentity.privateKeyBase64())
                    .apply()
                cachedIdentity = newIdentity
                newIdentity
            }
        } }
    }

    /** This device's fingerprint in a room: its own per room, the same whenever the room is joined. */
    fun roomFingerprint(passphrase: String): String =
        X3DH.generateFingerprint("${getMyFingerprint()}:$passphrase".toByteArray())

    /**
     * Derived only from the cached identity public key. getIdentityKeyPair must have run for the
     * result to reflect this device's key.
     */
    fun getMyFingerprint(): String {
        val identity = cachedIdentity ?: return "00000000"
        return X3DH.generateFingerprint(identity.publicKey)
    }

    /**
     * The color is recomputed from the new nickname and the current fingerprint, matching how
     * received messages are colored.
     */
    fun setNickname(nickname: String) {
        cachedNickname = nickname
        cachedColorHash = generateColorHash(nickname, getMyFingerprint())
    }

    /**
     * Only reports a result; carrying out the configured action is left to the caller. A missing
     * settings row or a disabled switch gives Disabled.
     */
    suspend fun checkDeadManSwitch(): DeadManSwitchResult {
        return withContext(Dispatchers.IO) {
            val settings = securitySettingsDao.getSettings() ?: return@withContext DeadManSwitchResult.Disabled

            if (!settings.deadManSwitchEnabled) {
                return@withContext DeadManSwitchResult.Disabled
            }

            val lastActive = settings.lastActiveAt
            // Zero means no activity time has been recorded. The clock is started now and the
            // result is Safe.
            if (lastActive == 0L) {
                updateLastActiveTime()
                return@withContext DeadManSwitchResult.Safe
            }

            // Whole hours, rounded down. For example, with a 48-hour threshold, 47 h 59 min gives
            // 47 and the result is Safe; 48 h gives 48 and the result is Triggered.
            val hoursInactive = (System.currentTimeMillis() - lastActive) / (1000 * 60 * 60)

            if (hoursInactive >= settings.deadManSwitchHours) {
                android.util.Log.w("ChatRepository", "Dead man's switch triggered! Inactive for $hoursInactive hours (threshold: ${settings.deadManSwitchHours}h)")
                DeadManSwitchResult.Triggered(settings.deadManSwitchAction, hoursInactive)
            } else {
                DeadManSwitchResult.Safe
            }
        }
    }

    /**
     * Resets the inactivity clock that checkDeadManSwitch measures against.
     */
    suspend fun updateLastActiveTime() {
        withContext(Dispatchers.IO) {
            securitySettingsDao.updateLastActive(System.currentTimeMillis())
        }
    }

    suspend fun getSecuritySettings(): SecuritySettings? {
        return withContext(Dispatchers.IO) {
            securitySettingsDao.getSettings()
        }
    }

    /** The one settings row, written at the first unlock from what setup stored. */
    suspend fun saveSecuritySettings(settings: SecuritySettings) {
        withContext(Dispatchers.IO) {
            securitySettingsDao.insert(settings)
        }
    }

    /**
     * Unlike saveSecuritySettings, this changes an existing row rather than inserting one.
     */
    suspend fun updateSecuritySettings(settings: SecuritySettings) {
        withContext(Dispatchers.IO) {
            securitySettingsDao.update(settings)
        }
    }

    /**
     * The returned number is the peer's pending count read after the insert, so it includes this
     * message. roomId stays null when the packet belongs to no room.
     */
    suspend fun queuePendingMessage(
        messageId: String,
        targetFingerprint: String,
        packetData: String,
        packetType: String,
        roomId: String? = null
    ): Int {
        return withContext(Dispatchers.IO) {
            val pendingMessage = PendingMessage(
                id = messageId,
                targetFingerprint = targetFingerprint,
                packetData = packetData,
                packetType = packetType,
                roomId = roomId
            )
            pendingMessageDao.insert(pendingMessage)
            pendingMessageDao.getPendingCountForPeer(targetFingerprint)
        }
    }

    suspend fun getPendingMessagesForPeer(fingerprint: String): List<PendingMessage> {
        return withContext(Dispatchers.IO) {
            pendingMessageDao.getPendingForPeer(fingerprint)
        }
    }

    suspend fun markPendingMessageDelivered(messageId: String) {
        withContext(Dispatchers.IO) {
            pendingMessageDao.markDelivered(messageId)
        }
    }

    /**
     * Issues one DAO call per id in a loop, not a single batched statement.
     */
    suspend fun markPendingMessagesDelivered(messageIds: List<String>) {
        withContext(Dispatchers.IO) {
            messageIds.forEach { messageId ->
                pendingMessageDao.markDelivered(messageId)
            }
        }
    }

    suspend fun incrementPendingMessageAttempts(messageId: String) {
        withContext(Dispatchers.IO) {
            pendingMessageDao.incrementDeliveryAttempts(messageId)
        }
    }

    suspend fun getPendingMessageCount(fingerprint: String): Int {
        return withContext(Dispatchers.IO) {
            pendingMessageDao.getPendingCountForPeer(fingerprint)
        }
    }

    suspend fun getTotalPendingMessageCount(): Int {
        return withContext(Dispatchers.IO) {
            pendingMessageDao.getTotalPendingCount()
        }
    }

    suspend fun cleanupPendingMessages() {
        withContext(Dispatchers.IO) {
            // Expired entries are removed first; the DAO decides what counts as expired. After
            // that, delivered entries older than 24 hours (86,400,000 ms) are removed.
            pendingMessageDao.deleteExpired()
            // Delivered entries are kept for one day
            val oneDayAgo = System.currentTimeMillis() - (24 * 60 * 60 * 1000)
            pendingMessageDao.deleteOldDelivered(oneDayAgo)
        }
    }

    suspend fun pendingMessageExists(messageId: String): Boolean {
        return withContext(Dispatchers.IO) {
            pendingMessageDao.exists(messageId)
        }
    }

    /**
     * The outcome of checkDeadManSwitch. Triggered carries the configured action and the measured
     * whole hours so the caller can act on them.
     */
    sealed class DeadManSwitchResult {
        object Disabled : DeadManSwitchResult()
        object Safe : DeadManSwitchResult()
        data class Triggered(val action: DeadManAction, val hoursInactive: Long) : DeadManSwitchResult()
    }

    companion object {
        @Volatile
        private var INSTANCE: ChatRepository? = null

        /**
         * Double-checked locking: the volatile read avoids the lock once an instance exists. The
         * passphrase is used only when the database is first opened; later calls return the
         * existing instance and ignore it.
         */
        fun initialize(context: Context, passphrase: ByteArray): ChatRepository {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: run {
                    val database = AppDatabase.getInstance(context, passphrase)
                    ChatRepository(context.applicationContext, database).also { INSTANCE = it }
                }
            }
        }

        /**
         * Throws until initialize has run, and again after clear.
         */
        fun getInstance(): ChatRepository {
            return INSTANCE ?: throw IllegalStateException(
                "ChatRepository not initialized. Call initialize() after authentication."
            )
        }

        /**
         * Closes the database and drops the instance along with its in-memory key caches. A later
         * initialize opens a new database and starts with empty caches.
         */
        fun clear() {
            INSTANCE?.database?.close()
            INSTANCE = null
        }

        fun isInitialized(): Boolean = INSTANCE != null
    }
}
