/*
 * Drives messaging end to end. This device goes through MeshHarness (unlock, then the mesh
 * foreground service and its Messenger), and a second OtherDevice runs its own MeshHarness.Stack,
 * with both sides reaching each other through a RelayHarness. One test checks that unlock starts a
 * mesh the system restarted earlier. One sends room messages, direct messages and an emergency
 * alert across the relay. One queues a direct message while offline and has it carried by
 * encounter once the relay becomes reachable. Results are read from one-shot async collectors on a
 * shared IO scope, each started UNDISPATCHED and given a short delay before the send.
 */
package com.galvitor.chat.messenger

import com.galvitor.chat.MeshHarness

import android.Manifest
import android.app.NotificationManager
import android.content.ComponentName
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.galvitor.chat.OtherDevice
import com.galvitor.chat.RelayHarness
import com.galvitor.chat.TestApp
import com.galvitor.chat.data.ChatRepository
import com.galvitor.chat.dtn.DeliveryTracker
import com.galvitor.chat.dtn.EncounterExchangeService
import com.galvitor.chat.dtn.MessageStore
import com.galvitor.chat.dtn.PeerTracker
import com.galvitor.chat.relay.RelayClient
import com.galvitor.chat.routing.RoutingProfile
import com.galvitor.chat.service.MeshForegroundService
import com.galvitor.chat.transport.TransportManager
import com.galvitor.chat.transport.TransportSettingsManager
import com.galvitor.chat.transport.WebSocketTransport
import com.galvitor.chat.zone.ZoneManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities

/** This device through the app's start (unlock, the mesh service); a second one as its own stack. */
@RunWith(RobolectricTestRunner::class)
class MessengerTest {

    /**
     * The relay, scope and mesh harness are shared by the test and closed after each test in the
     * order below.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val relay = RelayHarness()
    private val scope = CoroutineScope(Dispatchers.IO)
    private val mesh = MeshHarness()

    @After
    fun stop() {
        mesh.close()
        scope.cancel()
        relay.close()
    }

    /**
     * Polls every 50 ms for up to 20 s and turns a timeout or a failing condition into an
     * AssertionError.
     */
    private suspend fun until(condition: suspend () -> Boolean) =
        try { withTimeout(20_000) { while (!condition()) delay(50) } } catch (e: Exception) { throw AssertionError("waited in vain", e) }

    @Test
    fun unlockStartsTheMeshThatTheSystemRestartedBeforeTheRepositoryOpened() {
        mesh.online()
        // thisDevice waits for the service's Messenger, built by the start that unlock sends
        mesh.thisDevice(relayUrl = null, restartedBySystem = true)
    }

    @Test
    fun roomMessagesDirectMessagesAndAlertsCrossTheRelay() = runBlocking {
        mesh.online()
        val a = mesh.thisDevice(relay.url)
        val b = MeshHarness.Stack(OtherDevice(app, "b_"), relay.url)
        val repoA = ChatRepository.getInstance()
        // Sending waits until b's relay client is ready and this device reports CONNECTED_RELAY.
        until { b.relay.isReady() && a.connectionStatus.value == ConnectionStatus.CONNECTED_RELAY }
        val roomKey = ByteArray(32) { 1 }
        // Both sides use the same room hash and 32-byte key but different sender ids, so the id on
        // the received message shows who sent it.
        a.setCurrentRoom("room-hash", roomKey, "ROOM-A")
        b.messenger.setCurrentRoom("room-hash", roomKey, "ROOM-B")
        // meeting in the room, the exchange hands each side the other's key bundle
        until { repoA.getContactByFingerprint(b.repository.getMyFingerprint()) != null &&
            b.repository.getContactByFingerprint(repoA.getMyFingerprint()) != null }

        // Both listeners subscribe before the send, and the 200 ms delay gives them time to
        // settle.
        val atB = scope.async(start = kotlinx.coroutines.CoroutineStart.UNDISPATCHED) { b.messenger.roomMessages().first() }
        val delivered = scope.async(start = kotlinx.coroutines.CoroutineStart.UNDISPATCHED) { a.deliveryUpdates.first { it.status == DeliveryStatus.DELIVERED } }
        delay(200)
        a.sendRoomMessage("hello room")
        // b receives the text with the sender id that a set for the room.
        assertEquals("hello room" to "ROOM-A", withTimeout(10_000) { atB.await() }.let { it.content to it.senderFingerprint })
        withTimeout(10_000) { delivered.await() }

        // a first DM and its reply decrypt on both sides and are saved
        val dmAtB = scope.async(start = kotlinx.coroutines.CoroutineStart.UNDISPATCHED) { b.messenger.dmMessages(repoA.getMyFingerprint()).first() }
        delay(200)
        // A sends using the contact it saved from the exchange's key bundle.
        a.sendDM(repoA.getContactByFingerprint(b.repository.getMyFingerprint())!!, "first secret")
        assertEquals("first secret", withTimeout(10_000) { dmAtB.await() }.content)
        val dmAtA = scope.async(start = kotlinx.coroutines.CoroutineStart.UNDISPATCHED) { a.dmMessages(b.repository.getMyFingerprint()).first() }
        delay(200)
        b.messenger.sendDM(b.repository.getContactByFingerprint(repoA.getMyFingerprint())!!, "the reply")
        assertEquals("the reply", withTimeout(10_000) { dmAtA.await() }.content)
        val keyB = repoA.getContactByFingerprint(b.repository.getMyFingerprint())!!.publicKey
        // Both DMs, the one sent and the reply received, are saved in A's repository under B's
        // public key, in that order.
        until { repoA.getDirectMessagesForContact(keyB).first().map { it.content } == listOf("first secret", "the reply") }

        // an emergency alert reaches the other side's alert flow
        val alert = scope.async(start = kotlinx.coroutines.CoroutineStart.UNDISPATCHED) { b.messenger.emergencyAlerts.first() }
        delay(200)
        a.broadcastEmergency(EmergencyAlert("", repoA.getMyFingerprint(), "flooding on main street", EmergencyType.GENERAL, "", 0))
        assertEquals("flooding on main street", withTimeout(10_000) { alert.await() }.message)

        // the service's notification tells peers and carried messages
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .map { shadowOf(it).contentText.toString() }
        // The list of notification texts is the failure message. Either a text mentioning a peer
        // or the exact text "Scanning" passes.
        assertTrue(notification.toString(), notification.any { it.contains("peer") || it == "Scanning" })
        b.messenger.stop()
    }

    @Test
    fun aDirectMessageToAnUnreachableContactTravelsByEncounter() = runBlocking {
        mesh.online()
        // With no relay URL, this device has no path to B.
        val a = mesh.thisDevice(relayUrl = null)
        val repoA = ChatRepository.getInstance()
        val b = MeshHarness.Stack(OtherDevice(app, "b_"), relay.url)
        // met before: A keeps B's key bundle as a contact
        val bundle = b.repository.getPreKeyBundle()!!
        // The bundle's keys are stored as base64 NO_WRAP, and the identity key also serves as the
        // contact's public key.
        val keyB = android.util.Base64.encodeToString(bundle.identityKey, android.util.Base64.NO_WRAP)
        repoA.saveContact(com.galvitor.chat.data.entities.Contact(
            publicKey = keyB, nickname = "Bishop", colorHash = "#000000", fingerprint = b.repository.getMyFingerprint(),
            identityKey = keyB, signedPreKey = android.util.Base64.encodeToString(bundle.signedPreKey, android.util.Base64.NO_WRAP),
            preKeySignature = android.util.Base64.encodeToString(bundle.signedPreKeySignature, android.util.Base64.NO_WRAP),
            oneTimePreKey = bundle.oneTimePreKey?.let { android.util.Base64.encodeToString(it, android.util.Base64.NO_WRAP) },
            firstSeenInRoom = "", firstSeenAt = 1, lastSeenAt = 1
        ))
        val queued = a.sendDM(repoA.getContactByFingerprint(b.repository.getMyFingerprint())!!, "carried to you")
        // Without a relay the send is not a Success, and the message is carried instead: one
        // carried message in the DTN status.
        assertTrue(queued !is SendResult.Success)
        assertEquals(1, a.dtnStatus.value.carryingCount)
        // the service also keeps DTN messages in the database for mule runs
        assertEquals(1, mesh.service!!.get().persistentMessageStore!!.size())

        // A comes online and meets B in a room: the exchange carries the message, B decrypts it
        val atB = scope.async(start = kotlinx.coroutines.CoroutineStart.UNDISPATCHED) { b.messenger.dmMessages(repoA.getMyFingerprint()).first() }
        // Setting the relay URL on the service brings this device online.
        mesh.service!!.get().setRelayUrl(relay.url)
        until { b.relay.isReady() && a.connectionStatus.value == ConnectionStatus.CONNECTED_RELAY }
        // Both sides join the same room with the same key, and the meeting lets the exchange hand
        // the carried message to B.
        a.setCurrentRoom("meet", ByteArray(32), "ROOM-A")
        b.messenger.setCurrentRoom("meet", ByteArray(32), "ROOM-B")
        // The timeout is 20 s here because delivery has to wait for the relay connection and an
        // exchange first.
        assertEquals("carried to you", withTimeout(20_000) { atB.await() }.content)
        b.messenger.stop()
    }
}
