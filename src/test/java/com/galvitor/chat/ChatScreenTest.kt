package com.galvitor.chat

import android.app.AlertDialog
import android.widget.EditText
import com.galvitor.chat.crypto.HKDF
import com.galvitor.chat.data.ChatRepository
import com.galvitor.chat.messenger.ConnectionStatus
import com.galvitor.chat.transport.TransportSettings
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** The chat screen that the passcode opens, with a second device over the relay stand-in. */
@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {

    private val app = RuntimeEnvironment.getApplication()
    private val relay = RelayHarness()
    private val mesh = MeshHarness()

    @After
    fun stop() {
        mesh.close()
        relay.close()
    }

    private fun waitForText(activity: MainActivity, text: String) =
        TestApp.waitFor(30_000) { TestApp.screen(activity).any { it.contains(text) } }

    /** The other device opens the same room the way the app does: key and relay room from the passphrase. */
    private suspend fun MeshHarness.Stack.enterRoom(passphrase: String) {
        val room = repository.joinRoom("Garden", passphrase, "Bishop")
        val key = HKDF.deriveSecrets(ByteArray(32), passphrase.toByteArray(), "CalcChatRoomKey".toByteArray(), 32)
        val hash = HKDF.deriveSecrets(ByteArray(32), passphrase.toByteArray(), "CalcChatRoomHash".toByteArray(), 16)
            .joinToString("") { "%02x".format(it) }
        messenger.setCurrentRoom(hash, key, repository.roomFingerprint(passphrase))
        check(room.id.startsWith("room_"))
    }

    private fun fillDialog(vararg values: String, button: Int) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val fields = mutableListOf<EditText>()
        fun collect(view: android.view.View) {
            if (view is EditText) fields.add(view)
            if (view is android.view.ViewGroup) (0 until view.childCount).forEach { collect(view.getChildAt(it)) }
        }
        collect(dialog.window!!.decorView)
        values.forEachIndexed { i, v -> fields[i].setText(v) }
        dialog.getButton(button).performClick()
        ShadowLooper.idleMainLooper()
    }

    /** This device unlocked, and the other one on the relay in the room of [passphrase]. */
    private suspend fun withOtherDeviceInRoom(passphrase: String): MeshHarness.Stack {
        mesh.online()
        mesh.thisDevice(relay.url)
        val b = MeshHarness.Stack(OtherDevice(app, "b_"), relay.url)
        withTimeout(20_000) { while (!b.relay.isReady()) delay(50) }
        b.enterRoom(passphrase)
        return b
    }

    /** Creates the room from the screen's dialog; the room screen opens. */
    private fun createRoom(main: MainActivity, name: String, passphrase: String, nickname: String) {
        waitForText(main, main.getString(R.string.rooms_new))
        TestApp.click(main, main.getString(R.string.rooms_new))
        fillDialog(name, passphrase, nickname, button = AlertDialog.BUTTON_POSITIVE)
        waitForText(main, main.getString(R.string.chat_send))
    }

    /** Sends [text] from the room screen; returns the message as the other device receives it, once ours is DELIVERED. */
    private fun sendAndReceive(main: MainActivity, b: MeshHarness.Stack, text: String): com.galvitor.chat.messenger.ChatMessage {
        val atB = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO)
            .async(start = kotlinx.coroutines.CoroutineStart.UNDISPATCHED) { b.messenger.roomMessages().first() }
        TestApp.screenEdit(main).setText(text)
        TestApp.click(main, main.getString(R.string.chat_send))
        TestApp.waitFor(30_000) { atB.isCompleted }
        TestApp.waitFor(30_000) { main.messages.any { it.text == text && it.status == MainActivity.MessageStatus.DELIVERED } }
        return atB.getCompleted()
    }

    @Test
    fun roomsMessagesSyncContactsAndDirectMessages() = runBlocking {
        // the other device is in the room first and says something before we join
        val b = withOtherDeviceInRoom("tulip sky 42")
        val main = mesh.main!!
        val repoA = ChatRepository.getInstance()
        delay(300)
        b.messenger.sendRoomMessage("said before you came")

        // create the room from the screen, with the same passphrase
        createRoom(main, "Garden", "tulip sky 42", "Rook")
        assertEquals("room_${main.fingerprint}", main.currentRoom!!.id)

        // history sync brings the earlier message
        TestApp.click(main, "Load earlier")
        waitForText(main, "said before you came")

        // send and receive; our message reaches DELIVERED
        assertEquals("hello garden", sendAndReceive(main, b, "hello garden").content)
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { b.messenger.sendRoomMessage("hi Rook") }
        waitForText(main, "Bishop: hi Rook")
        assertEquals(main.messages.sortedBy { it.timestamp }.map { it.id }, main.messages.map { it.id })
        assertTrue(repoA.getRoomById(main.currentRoom!!.id)!!.totalMessageCount >= 2)

        // the exchange in the room gave both sides each other's keys: contacts, verification, DMs
        val fpB = b.repository.getMyFingerprint()
        TestApp.waitFor(30_000) { runBlocking { repoA.getContactByFingerprint(fpB) != null } }
        // kept by the chat screen's HelloPacketKeyBundleSaver, in the room where it was met
        assertTrue(runBlocking { repoA.getContactByFingerprint(fpB)!!.firstSeenInRoom }.startsWith("room_"))
        TestApp.click(main, main.getString(R.string.action_back))
        waitForText(main, main.getString(R.string.contacts_title))
        waitForText(main, main.getString(R.string.contacts_verify))
        TestApp.click(main, main.getString(R.string.contacts_verify))
        TestApp.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestApp.waitFor { runBlocking { repoA.getContactByFingerprint(fpB)!!.isVerified } }

        // the home screen shown again after verifying lists the contact as verified
        waitForText(main, "Bishop ✓")
        TestApp.click(main, main.getString(R.string.dm_title))
        val dmAtB = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO)
            .async(start = kotlinx.coroutines.CoroutineStart.UNDISPATCHED) { b.messenger.dmMessages(repoA.getMyFingerprint()).first() }
        TestApp.screenEdit(main).setText("just for you")
        TestApp.click(main, main.getString(R.string.chat_send))
        TestApp.waitFor(30_000) { dmAtB.isCompleted }
        assertEquals("just for you", dmAtB.getCompleted().content)
        b.messenger.sendDM(b.repository.getContactByFingerprint(repoA.getMyFingerprint())!!, "thanks")
        waitForText(main, "Bishop: thanks")
        b.messenger.stop()
    }

    @Test
    fun aRoomSendsUnderItsNicknameAndKeepsStatusAndMessagesWhileClosed() = runBlocking {
        val b = withOtherDeviceInRoom("harbour lights")
        val main = mesh.main!!
        val repoA = ChatRepository.getInstance()

        // the room's nickname goes with its messages, not the setup one ("Anonymous")
        createRoom(main, "Harbour", "harbour lights", "Knight")
        assertEquals("Knight", sendAndReceive(main, b, "who am I").senderNickname)

        // the contact met in the room is listed by the nickname its HELLO carries
        val fpB = b.repository.getMyFingerprint()
        TestApp.waitFor(30_000) { runBlocking { repoA.getContactByFingerprint(fpB) != null } }
        TestApp.click(main, main.getString(R.string.action_back))
        waitForText(main, "Bishop")

        // a message while the room is closed is saved, and shown when it is opened again
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { b.messenger.sendRoomMessage("while you were out") }
        TestApp.waitFor(30_000) { runBlocking { repoA.getMessagesForRoom("room_${main.fingerprint}").first().any { it.content == "while you were out" } } }
        TestApp.click(main, "Harbour")
        waitForText(main, "Bishop: while you were out")
        // the sent message reopens with the status its receipt gave
        assertEquals(MainActivity.MessageStatus.DELIVERED, main.messages.single { it.text == "who am I" }.status)
        b.messenger.stop()
    }

    @Test
    fun syncPagesSkipKnownAndUnreadableMessages() = runBlocking {
        mesh.online()
        mesh.thisDevice(relay.url)
        val main = mesh.main!!
        fun sealed(text: String, passphrase: String) = android.util.Base64.encodeToString(
            com.galvitor.chat.crypto.AesGcm.encryptWithAad(text.toByteArray(),
                HKDF.deriveSecrets(ByteArray(32), passphrase.toByteArray(), "CalcChatRoomKey".toByteArray(), 32), ByteArray(0)),
            android.util.Base64.NO_WRAP)
        fun entry(id: String, ts: Long, p: String) = org.json.JSONObject(mapOf("id" to id, "from" to "Bishop", "fp" to "FP-B", "ts" to ts, "p" to p))
        // the room's history on the relay: more than a page (100) after its first word
        val writer = com.galvitor.chat.relay.RelayClient({ "FP-B" }, { "" }).apply { connect(relay.url) }
        withTimeout(10_000) { while (!writer.isReady()) delay(20) }
        val hash = HKDF.deriveSecrets(ByteArray(32), "right passphrase".toByteArray(), "CalcChatRoomHash".toByteArray(), 16)
            .joinToString("") { "%02x".format(it) }
        (listOf(entry("first", 5, sealed("the first word", "right passphrase"))) +
            (11L..110L).map { entry("later-$it", it, sealed("later $it", "right passphrase")) })
            .forEach { writer.sendRoomMessage(hash, it.toString().toByteArray()) }
        writer.disconnect()
        createRoom(main, "Garden", "right passphrase", "Rook")
        val page = org.json.JSONArray(listOf(
            entry("new", 20, sealed("readable", "right passphrase")),
            entry("wrong-key", 10, sealed("secret of another room", "other passphrase"))
        ))
        main.processSyncResponse(page, java.util.concurrent.atomic.AtomicInteger(), hasMore = false, oldest = 10)
        main.processSyncResponse(page, java.util.concurrent.atomic.AtomicInteger(), hasMore = false, oldest = 10)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("readable"), main.messages.map { it.text })
        assertTrue(TestApp.screen(main).none { it.contains("secret of another room") })

        // a page that says more remain brings the older page next, not the same one again
        assertEquals(hash, main.roomHash)
        main.processSyncResponse(org.json.JSONArray(), java.util.concurrent.atomic.AtomicInteger(), hasMore = true, oldest = 11)
        TestApp.waitFor { main.messages.any { it.text == "the first word" } }
    }

    @Test
    fun theRelayUrlSetOnTheScreenReachesTheService() = runBlocking {
        mesh.online()
        mesh.thisDevice(relayUrl = null)
        val main = mesh.main!!
        val messenger = main.meshService!!.let { mesh.service!!.get() }
        waitForText(main, main.getString(R.string.action_save))
        TestApp.screenEdit(main).setText(relay.url)
        TestApp.click(main, main.getString(R.string.action_save))
        assertEquals(relay.url, TransportSettings.load(app).relayServerUrl)
        TestApp.waitFor(30_000) { messenger.getRelayClient()!!.isReady() }
    }

    @Test
    fun nearbyDevicesListCalcChatDevicesFirstThenBySignal() {
        val devices = listOf(
            MainActivity.DiscoveredDevice("tv", "1", false, -30),
            MainActivity.DiscoveredDevice("far", "2", true, -90),
            MainActivity.DiscoveredDevice("near", "3", true, -40)
        )
        val sorted = devices.sortedWith(DiscoveredDeviceCalcChatComparator().then(DiscoveredDeviceRssiComparator()))
        assertEquals(listOf("near", "far", "tv"), sorted.map { it.name })
    }
}
