/*
 * Tests RelayClient against a RelayHarness under Robolectric: peers exchange direct messages, meet
 * and leave a room, collect DMs queued while offline, get pongs, and page through room history.
 * Each Peer owns a client and copies everything its incomingMessages flow emits into its own
 * channel. That copying runs in the test's shared scope, and next<T>() pulls from the channel
 * until a message of the wanted type turns up. The @After method cancels that scope, which ends
 * every collector, and then closes the relay.
 */
package com.galvitor.chat.relay

import android.util.Base64
import com.galvitor.chat.RelayHarness
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RelayClientTest {

    private val relay = RelayHarness()
    private val scope = CoroutineScope(Dispatchers.IO)

    @After
    fun stop() {
        scope.cancel()
        relay.close()
    }

    /** A client whose received messages queue up in a channel. */
    private inner class Peer(val fingerprint: String, pingMs: Long = 30_000L) {
        /**
         * The fingerprint is fixed and the signer just prefixes "sig:" to its input. pingMs is
         * passed through as the client's third argument; the offline test lowers it to 100 ms and
         * then waits for a Pong.
         */
        val client = RelayClient({ fingerprint }, { "sig:$it" }, pingMs)
        /**
         * An unlimited buffer means the collector's send never suspends, so a slow test never
         * holds up the client's flow.
         */
        val inbox = Channel<ServerMessage>(Channel.UNLIMITED)

        init {
            // UNDISPATCHED runs the coroutine right away up to its first suspension inside
            // collect, so it is subscribed before the test calls connect.
            scope.launch(start = kotlinx.coroutines.CoroutineStart.UNDISPATCHED) { client.incomingMessages.collect { inbox.send(it) } }
        }

        /**
         * Messages of other types are dropped from the inbox for good while waiting. With nothing
         * matching, this fails with a TimeoutCancellationException after 10 s.
         */
        suspend inline fun <reified T : ServerMessage> next(): T = withTimeout(10_000) {
            var message = inbox.receive()
            while (message !is T) message = inbox.receive()
            message
        }
    }

    /**
     * Payloads travel as NO_WRAP Base64, as the relay passes them on; this turns one back into a
     * String.
     */
    private fun text(payload: String) = String(Base64.decode(payload, Base64.NO_WRAP))

    @Test
    fun directMessagesRoomsAndPresence() = runBlocking {
        val alice = Peer("AAAA1111")
        val bob = Peer("BBBB2222")
        alice.client.connect(relay.url)
        bob.client.connect(relay.url)
        assertTrue(alice.client.isReady() && bob.client.isCurrentlyConnected)

        alice.client.sendDirectMessage("BBBB2222", "hello bob".toByteArray())
        val dm = bob.next<ServerMessage.Dm>()
        assertEquals("AAAA1111", dm.from)
        assertEquals("hello bob", text(dm.payload))

        alice.client.joinRoom("room-hash")
        bob.client.joinRoom("room-hash")
        // The server tells existing members about a newcomer and tells the newcomer about each
        // member, so both sides see PEER_JOINED.
        assertEquals("BBBB2222", alice.next<ServerMessage.PeerJoined>().fingerprint)
        assertEquals("AAAA1111", bob.next<ServerMessage.PeerJoined>().fingerprint)

        bob.client.sendRoomMessage("room-hash", "to the room".toByteArray())
        val roomMsg = alice.next<ServerMessage.RoomMsg>()
        assertEquals("BBBB2222" to "to the room", roomMsg.from to text(roomMsg.payload))

        bob.client.leaveRoom("room-hash")
        assertEquals("BBBB2222", alice.next<ServerMessage.PeerLeft>().fingerprint)

        bob.client.disconnect()
        assertFalse(bob.client.isReady())
        // After disconnect, sending has to throw rather than quietly drop the bytes.
        assertTrue(runCatching { bob.client.sendDirectMessage("AAAA1111", ByteArray(1)) }.isFailure)
    }

    @Test
    fun offlineMessagesArriveOnRegisterAndPingsAreAnswered() = runBlocking {
        val alice = Peer("AAAA1111", pingMs = 100)
        alice.client.connect(relay.url)
        // Carol has not registered yet, so the relay queues this DM. The Pong that follows is a
        // round trip over the same socket, so by then the DM has already been queued.
        alice.client.sendDirectMessage("CCCC3333", "while you were away".toByteArray())
        alice.next<ServerMessage.Pong>()

        val carol = Peer("CCCC3333")
        carol.client.connect(relay.url)
        // single() also checks that exactly one message was queued.
        val offline = carol.next<ServerMessage.OfflineMsgs>().messages.single()
        assertEquals("AAAA1111" to "while you were away", offline.from to text(offline.payload))
    }

    @Test
    fun roomHistoryComesBackInPagesNewestFirst() = runBlocking {
        val alice = Peer("AAAA1111")
        val bob = Peer("BBBB2222")
        alice.client.connect(relay.url)
        bob.client.connect(relay.url)
        alice.client.joinRoom("room-hash")
        bob.client.joinRoom("room-hash")
        for (ts in 1L..3L) {
            // The payload is app-shaped JSON with an id and a ts, which is what the relay keeps as
            // history.
            bob.client.sendRoomMessage("room-hash", """{"t":"MSG","id":"m$ts","from":"Bishop","fp":"FP-B","ts":$ts,"p":"enc$ts"}""".toByteArray())
        }
        // Waiting for all three fan-outs ensures history holds m1 to m3 before syncing.
        repeat(3) { alice.next<ServerMessage.RoomMsg>() }

        // before = 0 puts no upper bound on ts. With limit 2 the page is ts 3 and 2, hasMore is
        // true because 3 > 2, and oldest is 2.
        alice.client.requestSync("room-hash", before = 0, limit = 2)
        val first = alice.next<ServerMessage.SyncRes>()
        assertEquals(listOf("m3", "m2"), first.messages.map { it.toString().substringAfter("\"id\":\"").substringBefore("\"") })
        assertTrue(first.hasMore)
        // before = 2 leaves only ts 1, so the second page has one message and hasMore is false.
        alice.client.requestSync("room-hash", before = first.oldest, limit = 2)
        val second = alice.next<ServerMessage.SyncRes>()
        assertEquals(1, second.messages.size)
        assertTrue(second.messages.single().toString().contains("\"p\":\"enc1\""))
        assertFalse(second.hasMore)
    }
}
