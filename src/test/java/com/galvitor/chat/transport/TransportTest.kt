/*
 * Checks two transports under Robolectric. Two TransportManagers, each holding a
 * WebSocketTransport with its own fingerprint, reach a shared RelayHarness. They see each other in
 * a room and carry bytes both ways, and after a stop and start the receiving side reports a relay
 * message only once. A BLETransport under Bluetooth shadows advertises once and scans. It turns
 * only the scan result that carries the service UUID into a peer, then closes the GATT client when
 * service discovery fails. Peer and connection flows are subscribed with UNDISPATCHED coroutines
 * before the action that should fill them.
 */
package com.galvitor.chat.transport

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.galvitor.chat.CalcChatApplication
import com.galvitor.chat.RelayHarness
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class TransportTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun twoRelayTransportsFindEachOtherInARoomAndCarryBytesBothWays() = runBlocking {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        // The shadow ConnectivityManager reports the active network as having INTERNET capability.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // use closes the relay when the block ends, even if an assertion fails.
        RelayHarness().use { relay ->
            val scope = CoroutineScope(Dispatchers.IO)
            // Each node has a fixed fingerprint and the constant signature "sig". Its manager
            // holds only the relay transport, so every route goes through the relay.
            fun node(fp: String): Pair<TransportManager, WebSocketTransport> {
                val ws = WebSocketTransport(context, { fp }, { "sig" })
                ws.setRelayUrl(relay.url)
                return TransportManager(context).apply { addTransport(ws) } to ws
            }
            val (a, wsA) = node("AAAA1111")
            val (b, wsB) = node("BBBB2222")
            a.start(); b.start()
            // Polls every 20 ms until both sockets are up, for at most 10 s.
            withTimeout(10_000) { while (!wsA.isRelayConnected() || !wsB.isRelayConnected()) kotlinx.coroutines.delay(20) }

            // Subscribing to allPeers before the joins means the peer announcement from b's join
            // cannot slip past.
            val aSeesB = scope.async(start = kotlinx.coroutines.CoroutineStart.UNDISPATCHED) { a.allPeers().first() }
            wsA.joinRoom("room")
            wsB.joinRoom("room")
            assertEquals("BBBB2222", withTimeout(10_000) { aSeesB.await() }.fingerprint)

            // relayConnected = true lets the manager route by fingerprint over the relay; send
            // returns true when accepted.
            assertTrue(a.send(PeerAddress("BBBB2222", relayConnected = true), "ping over relay".toByteArray()))
            // b's first connection is the incoming one opened by a's message.
            val atB = withTimeout(10_000) { b.allConnections().first() }
            assertEquals("AAAA1111", atB.peer.fingerprint)
            assertEquals("ping over relay", String(withTimeout(10_000) { atB.receive().first() }))

            assertTrue(atB.send("and back".toByteArray()))
            // Replying from b makes a's connection to BBBB2222 appear; wait until it reports
            // connected before reading.
            withTimeout(10_000) { while (a.getConnection("BBBB2222")?.isConnected != true) kotlinx.coroutines.delay(20) }
            assertEquals("and back", String(withTimeout(10_000) { a.getConnection("BBBB2222")!!.receive().first() }))

            // stopped and started again, b handles each relay message once
            b.stop(); b.start()
            // Wait for the restarted transport to reconnect to the relay before sending again.
            withTimeout(10_000) { while (!wsB.isRelayConnected()) kotlinx.coroutines.delay(20) }
            val atBAgain = java.util.concurrent.ConcurrentLinkedQueue<TransportEvent>()
            scope.launch(start = kotlinx.coroutines.CoroutineStart.UNDISPATCHED) {
                // Only wsB's own MessageReceived events are counted, not the manager's.
                wsB.events.collect { if (it is TransportEvent.MessageReceived) atBAgain.add(it) }
            }
            assertTrue(a.send(PeerAddress("BBBB2222", relayConnected = true), "once".toByteArray()))
            withTimeout(10_000) { while (atBAgain.isEmpty()) kotlinx.coroutines.delay(20) }
            // The extra 500 ms leaves room for a duplicate to arrive before counting.
            kotlinx.coroutines.delay(500)
            // A count of 2 would mean the restarted transport handled the same relay message
            // twice.
            assertEquals(1, atBAgain.size)
            a.stop(); b.stop()
            scope.cancel()
        }
    }

    @Test
    fun bleTransportServesAdvertisesScansAndDiscoversACalcChatDevice() = runBlocking {
        // These three runtime permissions cover scanning, advertising and connecting on Android 12
        // and later.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT
        )
        val manager = context.getSystemService(BluetoothManager::class.java)
        shadowOf(manager.adapter).setEnabled(true)
        // a common name, longer than the legacy advertisement leaves room for
        manager.adapter.name = "Galaxy S24 Ultra of Alexandra"
        // The trailing lambda gives this device's fingerprint, AAAA1111.
        val ble = BLETransport(context, UUID.fromString(CalcChatApplication.SERVICE_UUID), UUID.fromString(CalcChatApplication.CHAR_UUID)) { "AAAA1111" }
        assertTrue(ble.isAvailable())
        ble.start()
        // Running the main looper lets work that start posted there happen, including the
        // advertisement request.
        ShadowLooper.idleMainLooper()
        // Exactly one request is made even with the long adapter name.
        assertEquals(1, shadowOf(manager.adapter.bluetoothLeAdvertiser).advertisementRequestCount)
        val scanner = manager.adapter.bluetoothLeScanner
        // Start registers exactly one scan callback; results are fed through it by hand.
        val callback = shadowOf(scanner).scanCallbacks.single() as ScanCallback

        val scope = CoroutineScope(Dispatchers.IO)
        // Subscribe to discovery before feeding scan results.
        val found = scope.async(start = kotlinx.coroutines.CoroutineStart.UNDISPATCHED) { ble.discoverPeers().first() }
        Thread.sleep(100)
        // a plain device, then one advertising the service's 16-bit UUID 0xFFE0
        val device = manager.adapter.getRemoteDevice("11:22:33:44:55:66")
        // This first result, at RSSI -70, lacks the service UUID and must not become a peer.
        callback.onScanResult(0, ScanResult(device, ScanRecord.parseFromBytes(byteArrayOf(2, 1, 6)), -70, 0))
        callback.onScanResult(0, ScanResult(device, ScanRecord.parseFromBytes(byteArrayOf(3, 3, 0xE0.toByte(), 0xFF.toByte())), -55, 0))
        val peer = withTimeout(5_000) { found.await() }
        // The reported RSSI is -55, not -70, which shows the plain result was ignored.
        assertEquals("11:22:33:44:55:66" to -55, peer.address.bleAddress to peer.rssi)

        // it connects; a failed service discovery closes that client, so a later scan can try again
        ShadowLooper.idleMainLooper()
        // Exactly one GATT client was opened to the discovered device.
        val gatt = shadowOf(device).bluetoothGatts.single()
        // A GATT_FAILURE status is delivered straight to the transport's callback.
        shadowOf(gatt).gattCallback.onServicesDiscovered(gatt, android.bluetooth.BluetoothGatt.GATT_FAILURE)
        assertTrue(shadowOf(gatt).isClosed)
        scope.cancel()
        ble.stop()
    }
}
