/*
 * Covers the DTN storage layer without any network. It checks the round trip of every
 * ExchangeMessage frame through serialize and deserialize, ranking and eviction in the in-memory
 * MessageStore, and conversion, confirmation and byte-limit eviction in the PersistentMessageStore
 * on the database. The routing profile is built without a zone manager, and every message targets
 * one metro hash.
 */
package com.galvitor.chat.dtn

import com.galvitor.chat.TestApp
import com.galvitor.chat.data.AppDatabase
import com.galvitor.chat.routing.RoutingProfile
import com.galvitor.chat.zone.ZoneHash
import com.galvitor.chat.zone.ZoneHierarchy
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StoreTest {

    private val app = RuntimeEnvironment.getApplication()
    private val profile = RoutingProfile(app, null)
    private val metro = ZoneHash("ab")

    /**
     * Filling the payload with 7s makes a byte-for-byte round trip visible instead of a run of
     * zeros.
     */
    private fun stored(id: String, priority: Priority, size: Int = 10) = StoredMessage(
        id = id, destFingerprint = "CCCC3333", destMetro = metro, destRoutingHint = ByteArray(4), payload = ByteArray(size) { 7 },
        priority = priority, createdAt = System.currentTimeMillis(), expiresAt = System.currentTimeMillis() + 3_600_000
    )

    @Test
    fun exchangeMessagesRoundTripAndBadFramesAreRefused() {
        val zone = ZoneHierarchy.fromGPS(1.0, 2.0, 3)
        // One frame of each of the six message kinds.
        val messages = listOf(
            ExchangeMessage.Hello("AAAA1111", "Rook", listOf(zone.metro, zone.district), zone.neighborhood, null, listOf(metro), true),
            ExchangeMessage.ManifestRequest(listOf(zone.metro)),
            ExchangeMessage.ManifestResponse(listOf(MessageManifestEntry.fromStoredMessage(stored("m", Priority.URGENT)))),
            ExchangeMessage.MessageRequest(listOf("m", "n")),
            ExchangeMessage.MessageResponse(listOf(stored("m", Priority.LOW))),
            ExchangeMessage.DeliveryConfirmations(listOf("x"))
        )
        for (message in messages) {
            // A frame must decode to the same class it was built from.
            val back = ExchangeMessage.deserialize(message.serialize())
            assertEquals(message.javaClass, back!!.javaClass)
            // a carrier counts itself in on receipt
            assertEquals(String(message.serialize()).replace("\"carrierCount\":2", "\"carrierCount\":1"), String(back.serialize()).replace("\"carrierCount\":2", "\"carrierCount\":1"))
        }
        val response = ExchangeMessage.deserialize(messages[4].serialize()) as ExchangeMessage.MessageResponse
        // The payload bytes survive inside the MessageResponse.
        assertArrayEquals(ByteArray(10) { 7 }, response.messages.single().payload)
        // A garbage frame and an empty frame both decode to null rather than throwing.
        assertNull(ExchangeMessage.deserialize(byteArrayOf(99, 1, 2)))
        assertNull(ExchangeMessage.deserialize(ByteArray(0)))
    }

    @Test
    fun emergencyOutranksLowInTheManifestAndSurvivesEviction() = runBlocking {
        val store = MessageStore(profile)
        store.addMessage(stored("low", Priority.LOW))
        store.addMessage(stored("sos", Priority.EMERGENCY))
        // "low" was added first, yet the emergency comes first both in the manifest for the metro
        // and in the recipient lookup.
        val manifest = ManifestFilter(profile, store).filterForPeer(listOf(metro))
        assertEquals(listOf("sos", "low"), manifest.map { it.id })
        assertEquals(listOf("sos", "low"), store.getMessagesForRecipient("CCCC3333").map { it.id })

        // over the byte limit: the lowest-ranked message goes, emergencies stay
        repeat(11) { store.addMessage(stored("sos$it", Priority.EMERGENCY)) }
        // 50 × 1024 × 1024 = 52,428,800 bytes. Adding this message pushes the store over its
        // limit. The LOW messages, the new big one included, are evicted, and all twelve
        // emergencies stay.
        store.addMessage(stored("big", Priority.LOW, 50 * 1024 * 1024))
        assertTrue(!store.has("big") && !store.has("low"))
        assertTrue(store.has("sos") && (0 until 11).all { store.has("sos$it") })
    }

    @Test
    fun persistentStoreKeepsConvertsAndEvictsOnTheDatabase() = runBlocking {
        // Unlock opens the database before the DAO is taken.
        TestApp.unlock()
        val dao = AppDatabase.getInstance(app, ByteArray(0)).dtnMessageDao()
        val store = PersistentMessageStore(dao, profile)
        val original = stored("p1", Priority.URGENT)
        assertTrue(store.addMessage(MessageConverter.toDtnMessage(original)))
        val back = MessageConverter.toStoredMessage(dao.getById("p1")!!)
        // Metro and priority are compared as a pair. The payload is compared with
        // assertArrayEquals because arrays are equal only as the same object.
        assertEquals(original.destMetro to original.priority, back.destMetro to back.priority)
        assertArrayEquals(original.payload, back.payload)
        // Confirming through the store must set deliveryConfirmedAt on the database row.
        store.markConfirmed("p1")
        assertTrue(dao.getById("p1")!!.deliveryConfirmedAt != null)

        // 60 KB each: past 50 MB only the byte limit is exceeded, and the next add evicts to fit
        dao.insertAll((0 until 860).map { MessageConverter.toDtnMessage(stored("f$it", Priority.LOW, 60 * 1024)) })
        // Adding "last" through the store is what triggers eviction, and the add still succeeds.
        assertTrue(store.addMessage(MessageConverter.toDtnMessage(stored("last", Priority.EMERGENCY))))
        assertTrue(dao.getTotalStorageBytes()!! <= PersistentMessageStore.MAX_STORAGE_BYTES)
        // 860 rows plus p1 and "last" make 862, so fewer than 862 shows at least one row was
        // removed, and "last" itself is kept.
        assertTrue(dao.getCount() < 862 && dao.exists("last"))
        store.shutdown()
    }
}
