/*
 * Drives the mesh service's SafetyManager end to end: this device and a second OtherDevice stack
 * share a relay room until each holds the other's contact. From then on, every DM the second
 * device gets from this one is collected into received. Panic (by button, volume code and chat
 * screen), the dead man switch worker and emergency alerts are all checked against that queue, the
 * chat screen or the notification shade. Two tests work without a peer: one builds a SafetyManager
 * whose send callback fails for one recipient, and one has no relay and checks broadcast limits,
 * proofs of life and tip cancelling. All polling goes through until, which fails after 20 s.
 */
package com.galvitor.chat.safety

import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.galvitor.chat.MeshHarness
import com.galvitor.chat.OtherDevice
import com.galvitor.chat.RelayHarness
import com.galvitor.chat.data.ChatRepository
import com.galvitor.chat.showChatHome
import com.galvitor.chat.messenger.ConnectionStatus
import com.galvitor.chat.messenger.DirectMessage
import com.galvitor.chat.messenger.EmergencyAlert
import com.galvitor.chat.messenger.EmergencyType
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The SafetyManager that the mesh service creates, its messages going out through the Messenger. */
@RunWith(RobolectricTestRunner::class)
class SafetyTest {

    private val app = RuntimeEnvironment.getApplication()
    private val relay = RelayHarness()
    private val mesh = MeshHarness()
    private val scope = CoroutineScope(Dispatchers.IO)
    /** The DMs from this device that the second one receives. */
    private val received = ConcurrentLinkedQueue<DirectMessage>()

    @After
    fun stop() {
        mesh.close()
        scope.cancel()
        relay.close()
    }

    /** This device (app start, service) and a second one meet in a relay room and learn each other's keys; the second one's DMs from this device go to [received]. */
    private suspend fun meetOverTheRelay(): MeshHarness.Stack {
        mesh.online()
        val a = mesh.thisDevice(relay.url)
        val b = MeshHarness.Stack(OtherDevice(app, "b_"), relay.url)
        val repoA = ChatRepository.getInstance()
        // Wait until the second device's relay client is ready and this device reports
        // CONNECTED_RELAY before setting the rooms.
        until { b.relay.isReady() && a.connectionStatus.value == ConnectionStatus.CONNECTED_RELAY }
        // Both devices use room "r" with the same 32-byte key but different names, "A" and "B".
        a.setCurrentRoom("r", ByteArray(32), "A")
        b.messenger.setCurrentRoom("r", ByteArray(32), "B")
        // DMs go only to known contacts, so wait until each repository lists the other's
        // fingerprint.
        until { repoA.getContactByFingerprint(b.repository.getMyFingerprint()) != null &&
            b.repository.getContactByFingerprint(repoA.getMyFingerprint()) != null }
        // Starting UNDISPATCHED subscribes to the DM flow before this function returns.
        scope.launch(start = kotlinx.coroutines.CoroutineStart.UNDISPATCHED) { b.messenger.dmMessages(repoA.getMyFingerprint()).collect { received.add(it) } }
        delay(200)
        return b
    }

    /**
     * Polls every 50 ms and throws TimeoutCancellationException after 20 s.
     */
    private suspend fun until(condition: suspend () -> Boolean) = withTimeout(20_000) { while (!condition()) delay(50) }

    @Test
    fun panicAndAnOverdueDeadManSwitchMessageTheirRecipients() = runBlocking {
        // A test WorkManager has to exist before the service and the worker builder below use
        // WorkManager.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        // the last check-in was two hours ago
        app.getSharedPreferences("dead_man_switch", 0).edit().putLong("last_check_in", System.currentTimeMillis() - 2 * 3_600_000L).commit()
        val b = meetOverTheRelay()
        // The service is held by reference; both it and its SafetyManager must already exist, or
        // !! throws.
        val safety = mesh.service!!.get().getSafetyManager()!!

        safety.configurePanic(PanicConfig(enabled = true, recipients = listOf(b.repository.getMyFingerprint())))
        safety.panicButton.trigger()
        until { received.any { it.content.startsWith("[PANIC]") } }
        // a second press within the cooldown sends nothing
        safety.panicButton.trigger()
        // The one-second pause gives a wrongly sent second panic time to arrive before counting.
        delay(1_000)
        assertEquals(1, received.count { it.content.startsWith("[PANIC]") })

        // the worker checks the running switch: not yet due at 3 hours, due at 1 hour
        val recipients = listOf(b.repository.getMyFingerprint())
        // The last check-in was 2 h ago and the interval is 3 h, so 2 < 3 and nothing is due.
        safety.configureDeadMan(DeadManConfig(enabled = true, intervalHours = 3, recipients = recipients))
        // doWork is called directly on a worker built for the app, without any scheduling.
        TestListenableWorkerBuilder.from(app, DeadManSwitchWorker::class.java).build().doWork()
        delay(1_000)
        assertFalse(received.any { it.content.startsWith("[DEAD_MAN_SWITCH]") })
        // Now the interval is 1 h and 2 h > 1 h, so the switch is overdue and the next doWork
        // should send.
        safety.configureDeadMan(DeadManConfig(enabled = true, intervalHours = 1, recipients = recipients))
        TestListenableWorkerBuilder.from(app, DeadManSwitchWorker::class.java).build().doWork()
        until { received.any { it.content.startsWith("[DEAD_MAN_SWITCH]") } }
        b.messenger.stop()
    }

    @Test
    fun theVolumeCodePanicsAndAnAlertFromAnotherDeviceNotifies() = runBlocking {
        val b = meetOverTheRelay()
        val main = mesh.main!!

        mesh.service!!.get().getSafetyManager()!!.configurePanic(
            PanicConfig(enabled = true, recipients = listOf(b.repository.getMyFingerprint()), trigger = PanicTrigger.VOLUME_CODE))
        // The sequence is up, down, up, down, up: five presses fed straight to the activity's
        // onKeyDown.
        for (up in listOf(true, false, true, false, true)) {
            val code = if (up) android.view.KeyEvent.KEYCODE_VOLUME_UP else android.view.KeyEvent.KEYCODE_VOLUME_DOWN
            main.onKeyDown(code, android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, code))
        }
        until { received.any { it.content.startsWith("[PANIC]") } }

        // an alert from the other device: on the chat screen and as a security notification
        com.galvitor.chat.TestApp.waitFor(30_000) { com.galvitor.chat.TestApp.screen(main).contains("🔄") }
        // The second device broadcasts "gas leak on 5th" with type GENERAL. This device should
        // post a CHANNEL_SECURITY notification and show the text on the chat screen.
        b.messenger.broadcastEmergency(EmergencyAlert("", b.repository.getMyFingerprint(), "gas leak on 5th", EmergencyType.GENERAL, "", 0))
        // The shadow NotificationManager lists every notification posted so far.
        val notifications = org.robolectric.Shadows.shadowOf(app.getSystemService(android.app.NotificationManager::class.java))
        com.galvitor.chat.TestApp.waitFor(30_000) {
            notifications.allNotifications.any { it.channelId == com.galvitor.chat.CalcChatApplication.CHANNEL_SECURITY }
        }
        com.galvitor.chat.TestApp.waitFor(30_000) { com.galvitor.chat.TestApp.screen(main).any { it.contains("gas leak on 5th") } }
        b.messenger.stop()
    }

    @Test
    fun theChatScreenSafetyToolsPanicAndCheckProofsOfLife() = runBlocking {
        val b = meetOverTheRelay()
        val main = mesh.main!!
        main.showChatHome()
        // The PANIC button and at least one discovered contact have to be present before the panic
        // options are clicked.
        com.galvitor.chat.TestApp.waitFor { com.galvitor.chat.TestApp.screen(main).contains("PANIC") && main.discoveredContacts.isNotEmpty() }
        com.galvitor.chat.TestApp.click(main, "Panic alerts my contacts")
        com.galvitor.chat.TestApp.click(main, "PANIC")
        com.galvitor.chat.TestApp.waitFor { received.any { it.content.startsWith("[PANIC]") } }

        // from the volume code to shake while panic is on: the accelerometer is listened to
        val sensors = org.robolectric.Shadows.shadowOf(app.getSystemService(android.hardware.SensorManager::class.java))
        // Robolectric has no accelerometer until one is added; without it there is nothing for the
        // shake trigger to listen to.
        sensors.addSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER))
        com.galvitor.chat.TestApp.click(main, "Volume code")
        com.galvitor.chat.TestApp.click(main, "Shake")
        // The listener registered with the SensorManager is the panicButton object itself.
        assertTrue(sensors.hasListener(mesh.service!!.get().getSafetyManager()!!.panicButton))

        com.galvitor.chat.TestApp.click(main, "Proof of life")
        com.galvitor.chat.TestApp.click(main, "Check proof")
        com.galvitor.chat.TestApp.waitFor { com.galvitor.chat.TestApp.screen(main).contains("Valid") }
        // Picks the edit field holding the proof's JSON.
        val field = com.galvitor.chat.TestApp.screenEdits(main).first { it.text.contains("\"sig") || it.text.startsWith("{") }
        // Inserting a 1 after "ts": changes the timestamp, for example "ts":123 becomes "ts":1123.
        // The signed text no longer matches, so the check should say Not valid.
        field.setText(field.text.toString().replaceFirst("\"ts\":", "\"ts\":1"))
        com.galvitor.chat.TestApp.click(main, "Check proof")
        com.galvitor.chat.TestApp.waitFor { com.galvitor.chat.TestApp.screen(main).contains("Not valid") }
        b.messenger.stop()
    }

    @Test
    fun panicGoesOnPastAFailedSend() = runBlocking {
        val sentTo = ConcurrentLinkedQueue<String>()
        val events = ConcurrentLinkedQueue<SafetyEvent>()
        // Built directly with a fresh identity key pair and fingerprint AAAA1111. Its send
        // callback throws IOException for BBBB2222 and records every other recipient. The trailing
        // lambda always returns null.
        val safety = SafetyManager(app, com.galvitor.chat.crypto.X3DH.generateIdentityKeyPair(), "AAAA1111", { msg ->
            if (msg.recipientFingerprint == "BBBB2222") throw java.io.IOException("network unreachable")
            sentTo.add(msg.recipientFingerprint!!)
        }) { null }
        // Subscribing before trigger ensures no event is missed.
        scope.launch(start = kotlinx.coroutines.CoroutineStart.UNDISPATCHED) { safety.events.collect { events.add(it) } }
        safety.configurePanic(PanicConfig(enabled = true, recipients = listOf("BBBB2222", "CCCC3333")))
        safety.panicButton.trigger()
        until { events.any { it is SafetyEvent.PanicSent } }
        // CCCC3333 follows BBBB2222 in the list, so it was still sent to after the earlier
        // failure.
        assertEquals(listOf("CCCC3333"), sentTo.toList())
        // PanicSent counts only successful sends: 2 recipients minus 1 failure gives 1.
        assertEquals(SafetyEvent.PanicSent(1), events.first { it is SafetyEvent.PanicSent })
        // The failed send is reported as an Error event rather than thrown.
        assertTrue(events.any { it is SafetyEvent.Error })
        safety.shutdown()
    }

    @Test
    fun broadcastLimitsProofOfLifeAndCancellableTips() = runBlocking {
        mesh.online()
        // With relayUrl null this device runs without any relay.
        mesh.thisDevice(relayUrl = null)
        val safety = mesh.service!!.get().getSafetyManager()!!

        // 1001 characters is refused with null; the shorter text after it is accepted.
        assertNull(safety.broadcastEmergency("x".repeat(1001)))
        assertNotNull(safety.broadcastEmergency("road blocked at the bridge"))
        // the next one within the hour is refused
        assertNull(safety.broadcastEmergency("road blocked again"))

        // The token is checked against the public key of the identity the repository holds.
        val identity = ChatRepository.getInstance().getIdentityKeyPair()
        val token = safety.generateProofOfLife(listOf("AAAA1111"), "alive")
        assertTrue(safety.verifyProofOfLife(token, identity.publicKey))
        // Changing the message after signing must make verification fail.
        assertFalse(safety.verifyProofOfLife(token.copy(message = "not me"), identity.publicKey))
        // a witness holding the separators signs for no other split of its text
        val split = safety.generateProofOfLife(listOf("AAAA1111:M:alive"))
        // The copy moves ":M:alive" out of the witness and into the message; this must not verify.
        assertFalse(safety.verifyProofOfLife(split.copy(witnesses = listOf("AAAA1111"), message = "alive"), identity.publicKey))
        // a token dated tomorrow is not recent
        assertFalse(safety.proofOfLife.isRecent(token.copy(timestamp = System.currentTimeMillis() + 86_400_000)))

        // The returned handle identifies the tip; it stays pending, counted as 1, until it goes
        // out.
        val tip = safety.anonymousTip.sendTip("BBBB2222", "the van is back")
        assertEquals(1, safety.anonymousTip.getPendingCount())
        // Cancelling succeeds because the tip was still pending, and the count drops to 0.
        assertTrue(safety.anonymousTip.cancelTip(tip))
        assertEquals(0, safety.anonymousTip.getPendingCount())
    }
}
