/*
 * Runs ChatRepository against the database that TestApp.unlock opens before each test, checking in
 * turn the identity keys and settings, the dead man switch, rooms and their message cap, contacts
 * and direct messages, one-time prekeys and ratchet sessions, and the pending outbox and DTN rows.
 * Each test awaits the repository's suspend calls inside runBlocking. Flows are read once with
 * first() to take their current value. Where the repository offers no call for a step, the test
 * reaches the DAO directly through AppDatabase.getInstance or repository.messageDao.
 */
package com.galvitor.chat.data

import com.galvitor.chat.TestApp
import com.galvitor.chat.crypto.X3DH
import com.galvitor.chat.data.entities.Contact
import com.galvitor.chat.data.entities.DeadManAction
import com.galvitor.chat.data.entities.DirectMessage
import com.galvitor.chat.data.entities.DtnMessage
import com.galvitor.chat.data.entities.Message
import com.galvitor.chat.data.entities.MessageStatus
import com.galvitor.chat.data.entities.RatchetSession
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** ChatRepository on the real AppDatabase, opened the way the app opens it: by the passcode. */
@RunWith(RobolectricTestRunner::class)
class ChatRepositoryTest {

    private lateinit var repository: ChatRepository

    @Before
    fun unlock() {
        // Unlock has to come first, so that every test starts with identity keys and a settings
        // row already in place.
        TestApp.unlock()
        repository = ChatRepository.getInstance()
    }

    @Test
    fun unlockOpensTheRepositoryWithIdentityKeysAndSettings() = runBlocking {
        // After unlock the fingerprint must differ from the all-zero string, so an identity is
        // loaded.
        assertNotEquals("00000000", repository.getMyFingerprint())
        val bundle = repository.getPreKeyBundle()!!
        val identity = repository.getIdentityKeyPair()
        // The bundle's signed prekey must verify with Ed25519 under the identity public key that
        // the repository returns, which ties the two keys together.
        assertTrue(com.galvitor.chat.crypto.Ed25519.verify(bundle.signedPreKey, bundle.signedPreKeySignature, identity.publicKey))
        val settings = repository.getSecuritySettings()!!
        assertTrue(settings.setupComplete)
        assertEquals("Anonymous", settings.globalNickname)
        // The settings row written at unlock leaves the switch off, so the check returns Disabled
        // before anything is changed.
        assertEquals(ChatRepository.DeadManSwitchResult.Disabled, repository.checkDeadManSwitch())
        // an overdue dead man switch from the settings row
        repository.updateSecuritySettings(settings.copy(deadManSwitchEnabled = true, deadManSwitchHours = 1,
            lastActiveAt = System.currentTimeMillis() - 3 * 3_600_000L, deadManSwitchAction = DeadManAction.WIPE))
        // Last activity is 3 hours ago against a 1-hour limit: 3 h > 1 h, so the check must return
        // Triggered carrying the WIPE action. The cast fails the test on any other result.
        val result = repository.checkDeadManSwitch() as ChatRepository.DeadManSwitchResult.Triggered
        assertEquals(DeadManAction.WIPE, result.action)
        // Refreshing the active time makes the elapsed time about 0, under the 1-hour limit, so
        // the next check is Safe.
        repository.updateLastActiveTime()
        assertEquals(ChatRepository.DeadManSwitchResult.Safe, repository.checkDeadManSwitch())
    }

    @Test
    fun roomsCreateJoinGiveThePassphraseBackAndDelete() = runBlocking {
        // The passphrase given at creation comes back unchanged through getDecryptedPassphrase.
        val room = repository.createRoom("Garden", "tulip sky 42", "Rook")
        assertEquals("tulip sky 42", repository.getDecryptedPassphrase(room.id))
        // Joining with the same passphrase but another name lands in the same room, so the room is
        // found by passphrase and not by name. The join also replaces the nickname "Rook" with
        // "Bishop", and the room list still holds just that one room.
        val joined = repository.joinRoom("Other name", "tulip sky 42", "Bishop")
        assertEquals(room.id, joined.id)
        assertEquals("Bishop", repository.getRoomById(room.id)!!.myNickname)
        assertEquals(listOf(room.id), repository.getAllRooms().first().map { it.id })
        // archived, it leaves the active list whichever order that list takes
        val rooms = AppDatabase.getInstance(TestApp.launchedContext(), ByteArray(0)).roomDao()
        rooms.setArchived(room.id, true)
        assertTrue(rooms.getRoomsSortedByUnread().first().isEmpty())
        // A message is saved before the delete so that the final assertion shows deleteRoom also
        // takes the room's messages with it.
        repository.saveReceivedMessage(room.id, "m1", "hi", "Pawn", "ABCD1234", 1000)
        repository.deleteRoom(room.id)
        assertNull(repository.getRoomById(room.id))
        assertTrue(repository.getMessagesForRoom(room.id).first().isEmpty())
    }

    @Test
    fun roomMessagesCountAndKeepTheNewest4096() = runBlocking {
        // In a fresh room one sent and one received message give a total of 2, and only the
        // received one counts as unread.
        val room = repository.createRoom("Busy", "pass", "me")
        repository.saveSentMessage(room.id, "mine")
        repository.saveReceivedMessage(room.id, "in-1", "theirs", "Pawn", "ABCD1234", 1)
        val counted = repository.getRoomById(room.id)!!
        assertEquals(2, counted.totalMessageCount)
        assertEquals(1, counted.unreadCount)
        assertTrue(repository.messageExists("in-1"))

        // The DAO is used directly because insertWithCircularBuffer is what keeps the cap.
        val dao = repository.messageDao
        // Inserting 4096 more rows on top of the 2 already stored leaves the count at 4096, so
        // older rows are dropped. "in-1", with timestamp 1, lies below every inserted timestamp
        // (10 to 4105) and is gone, while the newest, "b4095", remains.
        repeat(4096) { i ->
            dao.insertWithCircularBuffer(Message(id = "b$i", roomId = room.id, senderNickname = "Pawn", senderColorHash = "#000000",
                senderFingerprint = "ABCD1234", content = "$i", timestamp = 10L + i, receivedAt = 10L + i))
        }
        assertEquals(4096, dao.getMessageCount(room.id))
        assertTrue(!repository.messageExists("in-1"))
        assertTrue(repository.messageExists("b4095"))
    }

    @Test
    fun contactsAndDirectMessages() = runBlocking {
        // One fresh base64 identity key serves as both publicKey and identityKey, so lookups by
        // fingerprint, identity key and public key all reach this one row.
        val key = X3DH.generateIdentityKeyPair().publicKeyBase64()
        repository.saveContact(Contact(publicKey = key, nickname = "Pawn", colorHash = "#111111", fingerprint = "ABCD1234",
            identityKey = key, signedPreKey = "spk", preKeySignature = "sig", firstSeenInRoom = "r", firstSeenAt = 1, lastSeenAt = 2))
        assertEquals("Pawn", repository.getContactByFingerprint("ABCD1234")!!.nickname)
        assertEquals(key, repository.getContactByIdentityKey(key)!!.publicKey)

        // d1 is outgoing and SENT, and d2 is incoming and already DELIVERED.
        repository.saveDirectMessage(DirectMessage("d1", key, "hello", 5, 6, MessageStatus.SENT, isIncoming = false))
        repository.saveDirectMessage(DirectMessage("d2", key, "hi back", 7, 8, MessageStatus.DELIVERED, isIncoming = true))
        // Only d1's status changes, and it is dms[0] in the list read below.
        repository.updateDirectMessageStatus("d1", MessageStatus.DELIVERED)
        val dms = repository.getDirectMessagesForContact(key).first()
        assertEquals(listOf("hello", "hi back"), dms.map { it.content })
        assertEquals(MessageStatus.DELIVERED, dms[0].status)
        // The Contact was built without lastMessageAt, so a positive value shows that saving the
        // direct messages updated the contact.
        assertTrue(repository.getContactByPublicKey(key)!!.lastMessageAt > 0)
    }

    @Test
    fun oneTimePreKeysAreConsumedAndRatchetSessionsStored() = runBlocking {
        // The one-time prekey advertised in the bundle is exactly the one that consume hands out.
        val advertised = repository.getPreKeyBundle()!!.oneTimePreKey!!
        val consumed = repository.consumeOneTimePreKey()!!
        assertTrue(advertised.contentEquals(consumed.publicKey))
        // Once consumed, that key is no longer advertised. The !! also requires that a next
        // one-time key is still on offer.
        assertTrue(!repository.getPreKeyBundle()!!.oneTimePreKey!!.contentEquals(advertised))

        // skippedMessageKeys holds a JSON object with quotes, so this checks that such text
        // survives the column unchanged, and remoteDhPublicKey and receiveChainKey check that null
        // columns survive as well.
        val session = RatchetSession(contactPublicKey = "peer", dhPublicKey = "p", dhPrivateKey = "q", remoteDhPublicKey = null,
            rootKey = "r", sendChainKey = "s", receiveChainKey = null, skippedMessageKeys = "{\"k:1\":\"v\"}",
            createdAt = 1, lastMessageAt = 2, isInitiator = true)
        repository.saveRatchetSession(session)
        // The session read back by contact key must equal the one saved.
        assertEquals(session, repository.getRatchetSession("peer"))
        repository.deleteRatchetSession("peer")
        assertNull(repository.getRatchetSession("peer"))
    }

    @Test
    fun pendingOutboxAndDtnRows() = runBlocking {
        assertEquals(1, repository.queuePendingMessage("p1", "PEER0001", "{}", "DM"))
        repository.queuePendingMessage("p2", "PEER0001", "{}", "DM")
        // Two messages are queued for the same peer. A single increment moves p1's
        // deliveryAttempts from 0 to 1.
        repository.incrementPendingMessageAttempts("p1")
        assertEquals(1, repository.getPendingMessagesForPeer("PEER0001").first { it.id == "p1" }.deliveryAttempts)
        // Marking p1 delivered removes it from the peer's list, leaving only p2, and the total
        // pending count drops from 2 to 1.
        repository.markPendingMessageDelivered("p1")
        assertEquals(listOf("p2"), repository.getPendingMessagesForPeer("PEER0001").map { it.id })
        assertEquals(1, repository.getTotalPendingMessageCount())

        // DTN rows are reached through the DAO because the repository is not used for them here.
        val dtn = AppDatabase.getInstance(TestApp.launchedContext(), ByteArray(0)).dtnMessageDao()
        // expiresAt is Long.MAX_VALUE so the row cannot expire during the test, and pickedUpAt is
        // null.
        dtn.insert(DtnMessage(id = "x", destFingerprint = "F", destMetro = "M", routingHintBlob = ByteArray(3), payload = ByteArray(10),
            priority = 0, createdAt = 1, expiresAt = Long.MAX_VALUE, pickedUpAt = null))
        assertEquals("x", dtn.getByMetro("M", 2).single().id)
        // The total is 10, the payload size alone; the 3-byte routing hint is not counted.
        assertEquals(10L, dtn.getTotalStorageBytes())
        // markConfirmed stores the given time, 5, as deliveryConfirmedAt.
        dtn.markConfirmed("x", 5)
        assertEquals(5L, dtn.getById("x")!!.deliveryConfirmedAt)
    }
}
