/*
 * Brings this Robolectric device up to a running, bound mesh service, and wires a second device as
 * its own messaging stack. online grants the runtime permissions and supplies a GPS fix and an
 * internet-capable network. thisDevice creates the service, registers its binder for bindService,
 * unlocks through TestApp and waits until the activity and service are joined. Stack builds relay,
 * WebSocket transport, routing, DTN store and Messenger over an OtherDevice's repository. close
 * must run after each test.
 */
package com.galvitor.chat

import android.Manifest
import android.content.ComponentName
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.galvitor.chat.data.ChatRepository
import com.galvitor.chat.dtn.DeliveryTracker
import com.galvitor.chat.dtn.EncounterExchangeService
import com.galvitor.chat.dtn.MessageStore
import com.galvitor.chat.dtn.PeerTracker
import com.galvitor.chat.messenger.Messenger
import com.galvitor.chat.relay.RelayClient
import com.galvitor.chat.routing.RoutingProfile
import com.galvitor.chat.service.MeshForegroundService
import com.galvitor.chat.transport.TransportManager
import com.galvitor.chat.transport.TransportSettingsManager
import com.galvitor.chat.transport.WebSocketTransport
import com.galvitor.chat.zone.ZoneManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities

/** This device through the app's start (unlock, the mesh service); a second one as its own stack. */
class MeshHarness : AutoCloseable {
    /**
     * The one application context, shared by the service and every activity the harness builds.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set by thisDevice and null until then, so close destroys a service only if the test started
     * one.
     */
    var service: ServiceController<MeshForegroundService>? = null
    var main: MainActivity? = null

    override fun close() {
        // The activity is torn down before the service, so its screen collectors end before the
        // service they read from goes away.
        TestApp.unlocked?.pause()?.stop()?.destroy()
        TestApp.unlocked = null
        service?.destroy()
    }

    fun online() {
        // Granting these up front keeps the permission explanations and prompts from appearing at
        // unlock.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            // The fix carries the current time, so code that reads the last known location gets a
            // recent fix.
            latitude = 52.52; longitude = 13.405; time = System.currentTimeMillis()
        })
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // The active network is given the internet capability, so the app sees a connection.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
    }

    /**
     * Unlock starts and binds the mesh service; Robolectric runs what the app asked the system for.
     * [restartedBySystem]: the system recreated the sticky service before unlock (null intent).
     */
    fun thisDevice(relayUrl: String?, restartedBySystem: Boolean = false): Messenger {
        // A null URL leaves the stored relay setting untouched.
        relayUrl?.let { TransportSettingsManager(app).updateRelayUrl(it) }
        service = Robolectric.buildService(MeshForegroundService::class.java).create()
        // Passes a null intent to onStartCommand before any unlock, as when the system re-creates
        // a sticky service.
        if (restartedBySystem) service!!.get().onStartCommand(null, 0, 1)
        val binder = service!!.get().onBind(null) as MeshForegroundService.MeshBinder
        // Robolectric hands this binder to any bindService call for the service's component, so
        // MainActivity binds to the same instance the test holds.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MeshForegroundService::class.java), binder)
        val main = TestApp.unlock().also { this.main = it }
        // Unlocking only records the start request under Robolectric, so the test checks it and
        // then runs startCommand itself.
        val started = shadowOf(app).nextStartedService
        assertEquals(MeshForegroundService::class.java.name, started.component!!.className)
        service!!.startCommand(0, 1)
        // Waits until the messenger and safety manager exist and the activity holds this very
        // service; returning sooner could yield a null messenger.
        TestApp.waitFor { binder.getMessenger() != null && service!!.get().getSafetyManager() != null && main.meshService === service!!.get() }
        return binder.getMessenger()!!
    }

    class Stack(device: OtherDevice, relayUrl: String?) {
        val repository: ChatRepository = device.repository
        /**
         * The relay client and the transport both read the fingerprint lazily from this device's
         * repository, and both receive an empty string from their second lambda.
         */
        val relay = RelayClient({ repository.getMyFingerprint() }, { "" })
        val ws = WebSocketTransport(device, { repository.getMyFingerprint() }, { "" }, relay).apply { setRelayUrl(relayUrl) }
        val transports = TransportManager(device).apply { addTransport(ws) }
        val zones = ZoneManager(device)
        val profile = RoutingProfile(device, zones)
        /**
         * The store, the exchange service and the messenger share one routing profile, which uses
         * the same ZoneManager as the messenger.
         */
        val store = MessageStore(profile)
        val exchange = EncounterExchangeService(transports, store, profile, DeliveryTracker(device), repository, PeerTracker(device))
        val messenger = Messenger(device, transports, store, profile, zones, exchange, repository, relay).apply {
            // Blocks until the nickname is saved and the messenger is initialized with this
            // repository's identity and started, so the stack is ready when construction returns.
            runBlocking {
                repository.setNickname("Bishop")
                initialize(repository.getIdentityKeyPair(), repository.getMyFingerprint(), "Bishop")
                start()
            }
        }
    }

}
