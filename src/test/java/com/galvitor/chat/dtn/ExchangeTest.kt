/*
 * Builds two DTN nodes, this unlocked device and a second OtherDevice, each with its own routing
 * profile, in-memory store, delivery and peer trackers, a WebSocket transport and an
 * EncounterExchangeService, and links both through a RelayHarness. Nodes meet by joining the same
 * relay room, and the exchange then swaps messages that fit the other side's zones. Tests watch
 * each exchange's event flow from an IO scope and poll shared state with until. Three paths are
 * covered: plain carrying with confirmations, empty or failing exchanges with the blacklist, and
 * mule runs with their statistics.
 */
package com.galvitor.chat.dtn

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.galvitor.chat.OtherDevice
import com.galvitor.chat.RelayHarness
import com.galvitor.chat.TestApp
import com.galvitor.chat.crypto.X3DH
import com.galvitor.chat.data.AppDatabase
import com.galvitor.chat.data.ChatRepository
import com.galvitor.chat.routing.RoutingProfile
import com.galvitor.chat.transport.TransportManager
import com.galvitor.chat.transport.WebSocketTransport
import com.galvitor.chat.zone.ZoneHash
import com.galvitor.chat.zone.ZoneManager
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class ExchangeTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Every test message goes to one fixed recipient fingerprint and expires an hour after it is
     * created, so none run out during a test. The size parameter sets the payload length in bytes.
     */
    private fun stored(id: String, metro: ZoneHash, priority: Priority, size: Int = 10) = StoredMessage(
        id = id, destFingerprint = "CCCC3333", destMetro = metro, destRoutingHint = ByteArray(4), payload = ByteArray(size),
        priority = priority, createdAt = System.currentTimeMillis(), expiresAt = System.currentTimeMillis() + 3_600_000
    )

    /**
     * One device's exchange stack. The WebSocket transport signs in with the repository's
     * fingerprint and a constant "sig", and it is the only transport added to the
     * TransportManager.
     */
    private class Node(val context: android.content.Context, val repository: ChatRepository, relayUrl: String) {
        val profile = RoutingProfile(context, ZoneManager(context))
        val store = MessageStore(profile)
        val delivery = DeliveryTracker(context)
        val peers = PeerTracker(context)
        val ws = WebSocketTransport(context, { repository.getMyFingerprint() }, { "sig" }).apply { setRelayUrl(relayUrl) }
        val transports = TransportManager(context).apply { addTransport(ws) }
        val exchange = EncounterExchangeService(transports, store, profile, delivery, repository, peers)
    }

    /**
     * Sets up location and connectivity on the Robolectric shadows before any node is built. It
     * grants fine location, turns on GPS with a fresh last-known fix, and gives the active network
     * the internet capability.
     */
    private fun onlineAt(lat: Double, lon: Double) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; time = System.currentTimeMillis()
        })
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
    }

    /**
     * Polls the condition every 50 ms for up to 20 s. A timeout, or any exception thrown by the
     * condition, becomes an AssertionError that keeps the cause.
     */
    private suspend fun until(condition: suspend () -> Boolean) = try { withTimeout(20_000) { while (!condition()) delay(50) } } catch (e: Exception) { throw AssertionError("waited in vain", e) }

    /** This device (unlocked) and a second one, both on the relay stand-in; both stop afterwards. */
    private fun withTwoNodes(test: suspend (relay: RelayHarness, a: Node, b: Node) -> Unit) = runBlocking {
        onlineAt(52.52, 13.405)
        TestApp.unlock()
        RelayHarness().use { relay ->
            val other = OtherDevice(app, "b_")
            val a = Node(app, ChatRepository.getInstance(), relay.url)
            val b = Node(other, other.repository, relay.url)
            test(relay, a, b)
            listOf(a, b).forEach { it.exchange.stop(); it.transports.stop() }
        }
    }

    /** Both nodes start, reach the relay and meet in one room: the exchange runs. */
    private suspend fun meet(a: Node, b: Node) {
        // Transports start before the exchange services. Joining waits until both relay
        // connections are up, because the shared room is where the nodes find each other.
        listOf(a, b).forEach { it.transports.start(); it.exchange.start() }
        until { a.ws.isRelayConnected() && b.ws.isRelayConnected() }
        a.ws.joinRoom("meeting-point")
        b.ws.joinRoom("meeting-point")
    }

    @Test
    fun messagesCrossAnEncounterAndConfirmationsClearTheCarrier() = withTwoNodes { _, a, b ->
        val zone = b.profile.currentZone!!
        // m1 goes to b's own metro. "elsewhere" goes to a metro b is not in, so a plain peer
        // leaves it behind.
        a.store.addMessage(stored("m1", zone.metro, Priority.NORMAL))
        a.store.addMessage(stored("elsewhere", ZoneHash("zz"), Priority.NORMAL))
        val completed = java.util.concurrent.ConcurrentLinkedQueue<ExchangeEvent>()
        val scope = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO)
        // The collectors start UNDISPATCHED, so they are already collecting before meet starts and
        // no early event is missed.
        listOf(a, b).forEach { node -> scope.launch(start = kotlinx.coroutines.CoroutineStart.UNDISPATCHED) { node.exchange.events.collect { if (it is ExchangeEvent.ExchangeCompleted) completed.add(it) } } }
        meet(a, b)

        until { b.store.has("m1") }
        assertTrue(!b.store.has("elsewhere"))
        // the HELLO's key bundle is kept as a contact on each side
        val aFingerprint = a.repository.getMyFingerprint()
        until { b.repository.getContactByFingerprint(aFingerprint) != null }
        // One ExchangeCompleted event is expected from each side, for a total of 2.
        until { completed.size == 2 }

        // the recipient's confirmation travels back at the next encounter and frees the carrier
        b.delivery.markDelivered("m1", "CCCC3333")
        // The nodes are ordered by fingerprint, and the lower one forces an exchange toward the
        // other through a peer address built by hand for the WebSocket transport.
        val (first, second) = listOf(a, b).sortedBy { it.repository.getMyFingerprint() }
        val peer = com.galvitor.chat.transport.DiscoveredPeer(
            com.galvitor.chat.transport.PeerAddress(second.repository.getMyFingerprint(), relayConnected = true),
            com.galvitor.chat.transport.TransportType.WEBSOCKET
        )
        first.exchange.forceExchange(peer)
        // a drops m1 only once b's delivery confirmation has reached it.
        until { !a.store.has("m1") }
        scope.cancel()
    }

    @Test
    fun anEmptyManifestEndsAtOnceAndAFailingPeerIsBlacklisted() = withTwoNodes { relay, a, b ->
        val events = java.util.concurrent.ConcurrentLinkedQueue<ExchangeEvent>()
        val scope = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO)
        listOf(a, b).forEach { node -> scope.launch(start = kotlinx.coroutines.CoroutineStart.UNDISPATCHED) { node.exchange.events.collect { events.add(it) } } }
        listOf(a, b).forEach { it.transports.start(); it.exchange.start() }
        until { a.ws.isRelayConnected() && b.ws.isRelayConnected() }
        // The timer starts only after both relays connect, so it measures the join and the
        // exchange alone.
        val started = System.currentTimeMillis()
        a.ws.joinRoom("r"); b.ws.joinRoom("r")
        until { events.any { it is ExchangeEvent.ExchangeCompleted } }
        // nothing to carry either way: no side waits out the 10 s receive timeout
        assertTrue(System.currentTimeMillis() - started < 5_000)

        // a peer found again while its exchange waits: the first exchange is cancelled, not failed
        val quiet = com.galvitor.chat.transport.DiscoveredPeer(
            com.galvitor.chat.transport.PeerAddress("YYYY8888", relayConnected = true), com.galvitor.chat.transport.TransportType.WEBSOCKET)
        // No node uses "YYYY8888", so the exchange waits. A second call 300 ms later replaces it,
        // and no ExchangeFailed may appear for that peer.
        a.exchange.initiateExchange(quiet)
        delay(300)
        a.exchange.initiateExchange(quiet)
        delay(500)
        assertTrue(events.none { it is ExchangeEvent.ExchangeFailed && it.peerFingerprint == "YYYY8888" })

        // a peer that answers with garbage fails three times, is blacklisted and then skipped
        val bad = com.galvitor.chat.relay.RelayClient({ "ZZZZ9999" }, { "" })
        bad.connect(relay.url)
        scope.launch(start = kotlinx.coroutines.CoroutineStart.UNDISPATCHED) {
            bad.incomingMessages.collect { if (it is com.galvitor.chat.relay.ServerMessage.Dm) bad.sendDirectMessage(it.from, byteArrayOf(99)) }
        }
        val peer = com.galvitor.chat.transport.DiscoveredPeer(
            com.galvitor.chat.transport.PeerAddress("ZZZZ9999", relayConnected = true), com.galvitor.chat.transport.TransportType.WEBSOCKET)
        // Each round waits until the failure count reaches n + 1, so the three initiations produce
        // exactly three failures, one each.
        repeat(3) { n ->
            a.exchange.initiateExchange(peer)
            until { events.count { it is ExchangeEvent.ExchangeFailed && it.peerFingerprint == "ZZZZ9999" } == n + 1 }
            delay(100)
        }
        assertTrue(a.exchange.isBlacklisted("ZZZZ9999"))
        // Discovering the blacklisted peer again starts no fourth exchange, so ExchangeStarted
        // stays at 3.
        a.exchange.onPeerDiscovered(peer)
        delay(500)
        assertEquals(3, events.count { it is ExchangeEvent.ExchangeStarted && it.peerFingerprint == "ZZZZ9999" })
        bad.disconnect()
        scope.cancel()
    }

    @Test
    fun aMuleRunTakesWhatGoesToItsDestinationsAndCountsItsDeliveries() = withTwoNodes { _, a, b ->
        val zone = b.profile.currentZone!!
        // Each mule run uses a PersistentMessageStore on its own repository's DTN table. a covers
        // b's metro and b covers "zz", and both mule modes are attached before the nodes meet.
        val muleA = MuleMode(app, PersistentMessageStore(a.repository.dtnMessageDao, a.profile), a.profile)
        val muleB = MuleMode(b.context, PersistentMessageStore(b.repository.dtnMessageDao, b.profile), b.profile)
        muleA.startMuleRun(listOf(zone.metro))
        muleB.startMuleRun(listOf(ZoneHash("zz")))
        a.exchange.muleMode = muleA
        b.exchange.muleMode = muleB
        a.store.addMessage(stored("m1", zone.metro, Priority.NORMAL))
        a.store.addMessage(stored("elsewhere", ZoneHash("zz"), Priority.NORMAL))
        meet(a, b)

        // the mule for "zz" takes the message that a plain peer leaves (see the first test)
        until { b.store.has("m1") && b.store.has("elsewhere") }
        // b's run counts both messages it received.
        until { muleB.currentRunStats.value.messagesReceived == 2 }
        // only the message for a's own destination counts as a's delivery
        until { muleA.currentRunStats.value.messagesDelivered == 1 }
        // The zone is recorded by its metro string value.
        assertEquals(listOf(zone.metro.value), muleA.currentRunStats.value.zonesDeliveredTo)
        // the zones covered outlast a restart, so later runs add to them
        muleA.endMuleRun()
        // A new MuleMode over a fresh store already reports the zone in its lifetime statistics.
        val restarted = MuleMode(app, PersistentMessageStore(a.repository.dtnMessageDao, a.profile), a.profile)
        assertEquals(listOf(zone.metro.value), restarted.lifetimeStats.value.uniqueZonesCovered)
    }
}
