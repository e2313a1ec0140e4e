/*
 * Builds the unlocked chat interface in code on top of MainActivity: a home screen with mesh
 * status, alerts, permission cards, rooms, contacts, safety tools, nearby peers and the relay URL,
 * plus room, direct-message and mule screens. Every screen is built through screen(), which
 * cancels the coroutines that the previous screen registered with track(), so only the visible
 * screen's collectors run. Data comes from MainActivity's chatRepository, messenger, meshService
 * and transportManager. When one of these is null, its section or screen is left out. Room screens
 * keep their messages in MainActivity.messages and redraw through renderMessages, which leads back
 * to renderMessageList here.
 */
package com.galvitor.chat

import android.app.AlertDialog
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.galvitor.chat.crypto.HKDF
import com.galvitor.chat.crypto.X3DH
import com.galvitor.chat.data.entities.Contact
import com.galvitor.chat.data.entities.MessageStatus
import com.galvitor.chat.messenger.ConnectionStatus
import com.galvitor.chat.messenger.SendResult
import com.galvitor.chat.relay.ServerMessage
import com.galvitor.chat.safety.DeadManConfig
import com.galvitor.chat.safety.PanicConfig
import com.galvitor.chat.safety.PanicTrigger
import com.galvitor.chat.safety.ProofOfLifeToken
import com.galvitor.chat.safety.SafetyManager
import com.galvitor.chat.transport.TransportSettings
import com.galvitor.chat.ui.DeliveryStatusView
import com.galvitor.chat.ui.MeshStatusBar
import com.galvitor.chat.ui.OfflineBanner
import com.galvitor.chat.ui.PermissionCard
import com.galvitor.chat.ui.mule.MuleViewModel
import com.galvitor.chat.ui.mule.MuleViewModelFactory
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/*
 * The chat screen that the passcode opens, built in code like SetupActivity's steps: rooms,
 * contacts, nearby devices and the relay setting, then a room or a direct conversation. It works
 * through the bound mesh service's Messenger and the open ChatRepository.
 */

private val screenJobs = mutableListOf<Job>()

/**
 * Registers a collector so that the next screen() call cancels it. One-shot launches such as
 * deleting a room or sending are not tracked, so they finish even when the screen changes under
 * them.
 */
private fun MainActivity.track(job: Job) = screenJobs.add(job)

/** Screens replace each other: the previous one's collectors stop. */
private fun MainActivity.screen(title: String): Pair<LinearLayout, LinearLayout> {
    screenJobs.forEach { it.cancel() }
    screenJobs.clear()
    // With messageList null, renderMessageList does nothing until showRoomScreen sets it again, so
    // late updates never draw into a screen that is gone.
    messageList = null
    val root = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(0xFF121212.toInt())
    }
    root.addView(TextView(this).apply {
        text = title
        textSize = 22f
        setTextColor(0xFFFFFFFF.toInt())
        setPadding(32, 24, 32, 16)
    })
    val body = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(32, 0, 32, 32)
    }
    root.addView(ScrollView(this).apply {
        // A height of 0 with weight 1 lets the scroll view take whatever space the title and other
        // root children leave. Callers can therefore insert bars at index 1 and 2 and append
        // inputs after it.
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
        addView(body)
    })
    setContentView(root)
    // The root takes fixed bars and inputs around the scroll area, and the body takes the
    // scrolling content.
    return root to body
}

private fun MainActivity.label(text: String, size: Float = 16f, color: Int = 0xFFCCCCCC.toInt()) = TextView(this).apply {
    this.text = text
    textSize = size
    setTextColor(color)
    setPadding(0, 16, 0, 8)
}

private fun MainActivity.button(text: String, onClick: () -> Unit) = Button(this).apply {
    this.text = text
    isAllCaps = false
    setBackgroundColor(0xFF333333.toInt())
    setTextColor(0xFFFFFFFF.toInt())
    setOnClickListener { onClick() }
}

private fun MainActivity.row(vararg views: View) = LinearLayout(this).apply {
    orientation = LinearLayout.HORIZONTAL
    views.forEach { addView(it) }
}

/**
 * hint is a string resource id, while value is literal text to prefill.
 */
private fun MainActivity.field(hint: Int, value: String = "") = EditText(this).apply {
    this.hint = getString(hint)
    setText(value)
    setTextColor(0xFFFFFFFF.toInt())
    setHintTextColor(0xFF888888.toInt())
}

// ============================================================================
// HOME: status, rooms, contacts, nearby devices, relay
// ============================================================================

internal fun MainActivity.showChatHome() {
    // Before unlock there is no repository, so nothing is shown.
    val repository = chatRepository ?: return
    // A null currentRoom marks the home screen as shown. MainActivity's service connection redraws
    // home only in that case.
    currentRoom = null
    val (root, body) = screen(getString(R.string.rooms_title))

    messenger?.let { messenger ->
        val bar = MeshStatusBar(this).apply { onSyncClick = { meshService?.forceSync() } }
        val banner = OfflineBanner(this)
        // Indexes 1 and 2 place the bar and the banner between the title at index 0 and the scroll
        // view.
        root.addView(bar, 1)
        root.addView(banner, 2)
        track(lifecycleScope.launch {
            // combine emits once both flows have a value, and again whenever either changes. The
            // peer count and the pending count are read fresh on each emission rather than
            // observed.
            combine(messenger.connectionStatus, messenger.dtnStatus) { c, d -> c to d }.collect { (connection, dtn) ->
                val peers = meshBinderPeers()
                bar.update(connection, peers, dtn)
                banner.setVisible(connection == ConnectionStatus.OFFLINE)
                banner.setQueuedCount(repository.getTotalPendingMessageCount())
            }
        })
    }

    // Emergency alerts from other devices, newest first
    val alerts = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    body.addView(alerts)
    messenger?.let { messenger ->
        track(lifecycleScope.launch {
            // Inserting at index 0 is what produces the newest-first order. Alerts only accumulate
            // while this screen's tracked job lives.
            messenger.emergencyAlerts.collect { alerts.addView(label("⚠ ${it.message}", 16f, 0xFFFF5722.toInt()), 0) }
        })
    }

    // A card for each permission group still missing
    permissionManager.getInitialPermissionsToRequest().forEach { group ->
        val (title, explanation, _) = permissionManager.getPermissionExplanation(group)
        // Only the explanation's first line goes on the card.
        body.addView(PermissionCard(this, title, explanation.lineSequence().first()) {
            // The result arrives in MainActivity.onRequestPermissionsResult, which also advances
            // its permission queue.
            androidx.core.app.ActivityCompat.requestPermissions(this, permissionManager.getPermissionsForGroup(group), MainActivity.REQUEST_PERMISSIONS)
        }.createView())
    }

    body.addView(button(getString(R.string.rooms_new)) { showNewRoomDialog() })
    val rooms = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    body.addView(rooms)
    track(lifecycleScope.launch {
        // first() takes a single snapshot, so rooms added elsewhere appear only when this screen
        // is rebuilt.
        val list = repository.getAllRooms().first().map { MainActivity.Room(it.id, it.name, it.createdAt) }
            .sortedWith(RoomCreatedAtComparator())
        if (list.isEmpty()) rooms.addView(label(getString(R.string.rooms_empty)))
        list.forEach { room ->
            rooms.addView(row(button(room.name) { openRoom(room) }, button(getString(R.string.action_delete)) {
                // This job is not tracked, so the deletion completes even though showChatHome's
                // screen() call cancels the tracked jobs.
                lifecycleScope.launch {
                    repository.deleteRoom(room.id)
                    showChatHome()
                }
            }))
        }
    })

    body.addView(label(getString(R.string.contacts_title), 20f, 0xFFFFFFFF.toInt()))
    val contacts = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    body.addView(contacts)
    track(lifecycleScope.launch {
        // A plain list rather than a flow, read once per build of the home screen.
        val list = repository.getAllContacts().sortedWith(ContactLastSeenDescendingComparator())
        if (list.isEmpty()) contacts.addView(label(getString(R.string.contacts_empty)))
        list.forEach { contact ->
            discoveredContacts[contact.fingerprint] = contact
            // A contact with an empty nickname is shown by its fingerprint, and verified contacts
            // get a trailing check mark.
            val name = "${contact.nickname.ifEmpty { contact.fingerprint }}${if (contact.isVerified) " ✓" else ""}"
            contacts.addView(label(name, 16f, 0xFFFFFFFF.toInt()))
            contacts.addView(row(
                button(getString(R.string.contacts_verify)) { showVerifyDialog(contact) },
                button(getString(R.string.dm_title)) { openDirectMessages(contact) },
                button("Tip") { showTipDialog(contact) }
            ))
        }
    })

    // The safety tools appear only when the service has a safety manager. The mule button appears
    // only when muleMode is non-null.
    meshService?.getSafetyManager()?.let { addSafetyTools(body, it) }
    meshService?.muleMode?.let { body.addView(button("Mule Dashboard") { showMuleDashboard() }) }

    body.addView(label(getString(R.string.chat_peers_online), 20f, 0xFFFFFFFF.toInt()))
    val nearby = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    body.addView(nearby)
    val devices = mutableMapOf<String, MainActivity.DiscoveredDevice>()
    transportManager?.let { transports ->
        track(lifecycleScope.launch {
            transports.allPeers().collect { peer ->
                val address = peer.address.bleAddress ?: peer.fingerprint
                // Every peer from the transports is marked as a CalcChat device. A missing RSSI is
                // shown as 0 dBm.
                devices[address] = MainActivity.DiscoveredDevice(peer.nickname ?: address, address, true, peer.rssi ?: 0)
                nearby.removeAllViews()
                // Each emission rebuilds the whole list from the map. The second comparator only
                // breaks ties left by the first.
                devices.values.sortedWith(DiscoveredDeviceCalcChatComparator().then(DiscoveredDeviceRssiComparator()))
                    .forEach { nearby.addView(label("${it.name}  ${it.rssi} dBm")) }
            }
        })
    }

    // The relay setting: the transport settings' URL, which the mesh service uses
    val relayUrl = EditText(this).apply {
        hint = "ws://127.0.0.1:8765"
        // The field is prefilled with the saved URL, so the hint shows only when that URL is
        // empty.
        setText(TransportSettings.load(this@showChatHome).relayServerUrl)
        setTextColor(0xFFFFFFFF.toInt())
        setHintTextColor(0xFF888888.toInt())
    }
    body.addView(label("Relay"))
    body.addView(relayUrl)
    // The trimmed text goes to the service. Nothing happens while the service is unbound.
    body.addView(button(getString(R.string.action_save)) { meshService?.setRelayUrl(relayUrl.text.toString().trim()) })
}

/** The safety tools; panic and dead-man alerts go to the contacts listed on this screen. */
private fun MainActivity.addSafetyTools(body: LinearLayout, safety: SafetyManager) {
    // This is a lambda, so each button reads the contact map at click time, after the contacts
    // coroutine has filled it. distinct() drops repeated fingerprints.
    val recipients = { discoveredContacts.values.map { it.fingerprint }.distinct() }
    body.addView(label("Safety", 20f, 0xFFFFFFFF.toInt()))
    body.addView(row(
        button("Panic alerts my contacts") { safety.configurePanic(PanicConfig(enabled = true, recipients = recipients())) },
        button("Volume code") {
            // Each of these buttons replaces the whole panic config. The first one leaves trigger
            // out and takes PanicConfig's default.
            safety.configurePanic(PanicConfig(enabled = true, recipients = recipients(), trigger = PanicTrigger.VOLUME_CODE))
        },
        button("Shake") {
            safety.configurePanic(PanicConfig(enabled = true, recipients = recipients(), trigger = PanicTrigger.SHAKE))
        }
    ))
    body.addView(Button(this).apply {
        text = "PANIC"
        setBackgroundColor(0xFFD32F2F.toInt())
        setTextColor(0xFFFFFFFF.toInt())
        setOnClickListener { safety.panicButton.trigger() }
    })
    body.addView(row(
        button("Dead man switch 24 h") { safety.configureDeadMan(DeadManConfig(enabled = true, recipients = recipients())) },
        button("Check in") { safety.checkIn() }
    ))
    val broadcast = EditText(this).apply { hint = "Emergency broadcast"; setTextColor(0xFFFFFFFF.toInt()) }
    body.addView(broadcast)
    body.addView(button("Broadcast") {
        val text = broadcast.text.toString()
        // The text is captured before the launch. The field is cleared only when
        // broadcastEmergency returns non-null.
        lifecycleScope.launch { if (safety.broadcastEmergency(text) != null) broadcast.setText("") }
    })
    // Proof of life: a signed token to share, and a check of one pasted here
    val token = EditText(this).apply { hint = "Proof of life token"; setTextColor(0xFFFFFFFF.toInt()) }
    val verdict = label("")
    body.addView(token)
    body.addView(row(
        button("Proof of life") { token.setText(safety.generateProofOfLife().toJson()) },
        button("Check proof") {
            lifecycleScope.launch {
                // Any failure becomes false through getOrDefault, and the verdict then reads "Not
                // valid". This covers unparsable JSON, a fingerprint that is neither ours nor a
                // saved contact (the !! throws), and bad Base64.
                val ok = runCatching {
                    val pasted = ProofOfLifeToken.fromJson(token.text.toString())
                    // A token carrying this device's own fingerprint is checked against its own
                    // identity public key. Any other fingerprint must belong to a saved contact,
                    // whose identity key is stored as Base64 text.
                    val key = if (pasted.fingerprint == chatRepository?.getMyFingerprint()) chatRepository!!.getIdentityKeyPair().publicKey
                    else Base64.decode(chatRepository?.getContactByFingerprint(pasted.fingerprint)!!.identityKey, Base64.NO_WRAP)
                    safety.verifyProofOfLife(pasted, key)
                }.getOrDefault(false)
                verdict.text = if (ok) "Valid" else "Not valid"
            }
        }
    ))
    body.addView(verdict)
}

private fun MainActivity.showTipDialog(contact: Contact) {
    // Without a safety manager the Tip button does nothing.
    val safety = meshService?.getSafetyManager() ?: return
    val message = EditText(this).apply { hint = "Anonymous tip" }
    AlertDialog.Builder(this)
        .setTitle("Anonymous tip")
        .setView(message)
        .setPositiveButton(R.string.chat_send) { _, _ ->
            val tip = safety.sendAnonymousTip(contact.fingerprint, message.text.toString())
            // Sent after a random delay: it can be called back until then
            AlertDialog.Builder(this).setMessage("Tip scheduled").setNegativeButton(R.string.action_cancel) { _, _ ->
                safety.anonymousTip.cancelTip(tip)
            }.setPositiveButton(R.string.action_ok, null).show()
        }
        .setNegativeButton(R.string.action_cancel, null)
        .show()
}

/**
 * Returns 0 when the service is unbound or reports no statistics.
 */
private fun MainActivity.meshBinderPeers(): Int = meshService?.getStatistics()?.connectedPeers ?: 0

/**
 * Create and Join both go through done(), which opens the resulting room. The nickname field is
 * prefilled with the global nickname.
 */
private fun MainActivity.showNewRoomDialog() {
    val repository = chatRepository ?: return
    val name = field(R.string.new_room_name_hint)
    val passphrase = field(R.string.new_room_passphrase_hint)
    val nickname = field(R.string.new_room_nickname_hint, ownNickname())
    val form = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(32, 16, 32, 16)
        addView(name)
        addView(passphrase)
        addView(nickname)
    }
    fun done(join: Boolean) {
        val pass = passphrase.text.toString()
        // An empty passphrase closes the dialog without doing anything, because openRoom derives
        // the room key and hash from it.
        if (pass.isEmpty()) return
        lifecycleScope.launch {
            // Joining and creating take the same three values. Only the repository call differs.
            val room = if (join) repository.joinRoom(name.text.toString(), pass, nickname.text.toString())
            else repository.createRoom(name.text.toString(), pass, nickname.text.toString())
            openRoom(MainActivity.Room(room.id, room.name, room.createdAt))
        }
    }
    AlertDialog.Builder(this)
        .setTitle(R.string.new_room_title)
        .setView(form)
        .setPositiveButton(R.string.new_room_create) { _, _ -> done(join = false) }
        .setNeutralButton(R.string.new_room_join) { _, _ -> done(join = true) }
        .show()
}

/**
 * Returns the global nickname that setup stored, or an empty string when none was saved.
 */
private fun MainActivity.ownNickname(): String =
    com.galvitor.chat.security.SecureStorage.getEncryptedPrefs(this).getString("nickname", null) ?: ""

/**
 * Shows the safety number computed from both identity keys. When the user confirms the numbers
 * match, the contact is marked verified and home is redrawn so the check mark appears.
 */
private fun MainActivity.showVerifyDialog(contact: Contact) {
    val repository = chatRepository ?: return
    lifecycleScope.launch {
        val ours = repository.getIdentityKeyPair().publicKey
        val safetyNumber = X3DH.calculateSafetyNumber(ours, Base64.decode(contact.identityKey, Base64.NO_WRAP))
        AlertDialog.Builder(this@showVerifyDialog)
            .setTitle(R.string.verify_title)
            .setMessage("${getString(R.string.verify_safety_number)}\n\n$safetyNumber")
            .setPositiveButton(R.string.verify_numbers_match) { _, _ ->
                pendingQrVerificationContact = contact
                // The contact and number are kept on the activity before verifyContact runs with
                // the same number.
                pendingQrSafetyNumber = safetyNumber
                lifecycleScope.launch {
                    verifyContact(contact, safetyNumber)
                    showChatHome()
                }
            }
            .setNegativeButton(R.string.action_cancel, null)
            .show()
    }
}

// ============================================================================
// ROOM
// ============================================================================

internal fun MainActivity.openRoom(room: MainActivity.Room) {
    val repository = chatRepository ?: return
    val messenger = messenger ?: return
    lifecycleScope.launch {
        // A room with no stored passphrase is not opened.
        val passphrase = repository.getDecryptedPassphrase(room.id) ?: return@launch
        // Key and relay room from the passphrase: the same on every member's device
        val secret = passphrase.toByteArray()
        // HKDF runs twice over the passphrase with the same salt but different info labels, giving
        // a 32-byte key and a separate 16-byte hash. The hash is printed as 32 lowercase hex
        // characters; for example, byte 0x0a becomes "0a".
        roomKey = HKDF.deriveSecrets(ByteArray(32), secret, "CalcChatRoomKey".toByteArray(), 32)
        roomHash = HKDF.deriveSecrets(ByteArray(32), secret, "CalcChatRoomHash".toByteArray(), 16)
            .joinToString("") { "%02x".format(it) }
        // The fingerprint comes from the passphrase, so it is per room rather than the device
        // identity.
        fingerprint = repository.roomFingerprint(passphrase)
        currentRoom = room
        // Tells the messenger which room to send to and receive for, using this member's room
        // nickname (empty when none is stored).
        messenger.setCurrentRoom(roomHash!!, roomKey!!, fingerprint, repository.getRoomById(room.id)?.myNickname.orEmpty())
        repository.markRoomAsRead(room.id)

        // The list is refilled from one stored snapshot. READ collapses into DELIVERED, and any
        // status not listed shows as SENDING.
        messages.clear()
        repository.getMessagesForRoom(room.id).first().mapTo(messages) {
            val status = when (it.status) {
                MessageStatus.DELIVERED, MessageStatus.READ -> MainActivity.MessageStatus.DELIVERED
                MessageStatus.SENT -> MainActivity.MessageStatus.SENT
                MessageStatus.FAILED -> MainActivity.MessageStatus.FAILED
                else -> MainActivity.MessageStatus.SENDING
            }
            MainActivity.ChatMessage(it.id, it.content, it.senderNickname, it.isMine, status, it.timestamp)
        }
        messages.sortWith(MessageTimestampComparator())
        // The screen is drawn before the collectors start, so messageList exists when they call
        // renderMessages.
        showRoomScreen(room)

        track(lifecycleScope.launch {
            messenger.roomMessages().collect { m ->
                messages.removeAll { it.id == m.id }
                messages.add(MainActivity.ChatMessage(m.id, m.content, m.senderNickname, false, MainActivity.MessageStatus.DELIVERED, m.timestamp))
                messages.sortWith(MessageTimestampComparator())
                renderMessages()
            }
        })
        track(lifecycleScope.launch {
            // Updates for ids not in the list are ignored. Only DELIVERED is written back to
            // storage; other statuses live in memory only.
            messenger.deliveryUpdates.collect { update ->
                messages.find { it.id == update.messageId }?.let {
                    // valueOf maps by name, so the update's status name must be one of
                    // MainActivity.MessageStatus's names.
                    it.status = MainActivity.MessageStatus.valueOf(update.status.name)
                    if (it.status == MainActivity.MessageStatus.DELIVERED) repository.updateMessageStatus(it.id, MessageStatus.DELIVERED)
                    renderMessages()
                }
            }
        })
        meshService?.getRelayClient()?.let { relay ->
            track(lifecycleScope.launch {
                relay.incomingMessages.collect { msg ->
                    when {
                        // Relay traffic for other rooms is filtered out by comparing roomHash.
                        // Each sync response gets a fresh counter along with the relay's hasMore
                        // and oldest values.
                        msg is ServerMessage.SyncRes && msg.roomHash == roomHash ->
                            processSyncResponse(JSONArray(msg.messages.toString()), AtomicInteger(), msg.hasMore, msg.oldest)
                        msg is ServerMessage.RoomMsg && msg.roomHash == roomHash -> runCatching {
                            // The payload is Base64 of a JSON packet with id, p and ts fields. Any
                            // parse failure is absorbed by runCatching, and that message is
                            // skipped.
                            val packet = JSONObject(String(Base64.decode(msg.payload, Base64.NO_WRAP)))
                            runOnUiThread(SyncResponseRunnable(room.id, packet.getString("id"), packet.getString("p"), packet.getLong("ts"), this@openRoom))
                        }
                    }
                }
            })
        }
    }
}

private fun MainActivity.showRoomScreen(room: MainActivity.Room) {
    val (root, body) = screen(room.name)
    // Pointing messageList at the body makes renderMessageList draw into this screen.
    messageList = body
    val input = field(R.string.chat_input_hint)
    root.addView(row(
        button(getString(R.string.action_back)) { showChatHome() },
        button("Load earlier") { sendSyncRequest(before = messages.firstOrNull()?.timestamp ?: 0, limit = 50) }
    ), 1)
    root.addView(input)
    root.addView(button(getString(R.string.chat_send)) {
        val text = input.text.toString()
        // Blank text is not sent. The input is cleared before the send starts.
        if (text.isBlank()) return@button
        input.setText("")
        // The id is a random UUID, and the same id goes to the messenger so that delivery updates
        // can find this message. It is shown at once as SENDING.
        val message = MainActivity.ChatMessage(UUID.randomUUID().toString(), text, ownNickname(), true,
            MainActivity.MessageStatus.SENDING, System.currentTimeMillis())
        messages.add(message)
        renderMessages()
        lifecycleScope.launch {
            val result = messenger?.sendRoomMessage(text, message.id)
            // A delivery update may already have changed the status while the send ran, so the
            // result applies only while the status is still SENDING. For example, Queued becomes
            // QUEUED_DTN, and a null result (no messenger) becomes FAILED.
            if (message.status == MainActivity.MessageStatus.SENDING) {
                message.status = when (result) {
                    is SendResult.Success, is SendResult.PartialSuccess -> MainActivity.MessageStatus.SENT
                    is SendResult.Queued -> MainActivity.MessageStatus.QUEUED_DTN
                    else -> MainActivity.MessageStatus.FAILED
                }
            }
            // The message is saved whatever the outcome, with the status it has at this point.
            persistSentMessage(message, text)
            renderMessages()
        }
    })
    renderMessages()
}

/**
 * Redraws the whole list on each call, and does nothing when no room screen is shown.
 */
internal fun MainActivity.renderMessageList() {
    val list = messageList ?: return
    list.removeAllViews()
    messages.forEach { message ->
        val line = row(label(if (message.isMe) message.text else "${message.from}: ${message.text}", 16f,
            if (message.isMe) 0xFF4CAF50.toInt() else 0xFFFFFFFF.toInt()))
        // Only our own messages get a status view, looked up by the same enum name.
        if (message.isMe) line.addView(DeliveryStatusView(this).apply { setStatus(DeliveryStatusView.Status.valueOf(message.status.name)) })
        list.addView(line)
    }
}

// ============================================================================
// MULE DASHBOARD: carry stored messages to chosen zones, and rendezvous points
// ============================================================================

private fun MainActivity.showMuleDashboard() {
    val service = meshService ?: return
    // The ViewModelProvider is scoped to the activity, so it returns the same MuleViewModel on
    // later visits and the factory arguments only take effect the first time. Without mule mode
    // the dashboard does not open.
    val model = ViewModelProvider(this, MuleViewModelFactory(application, service.muleMode ?: return, service.rendezvousStore))[MuleViewModel::class.java]
    model.refreshData()
    val (root, body) = screen("Mule Dashboard")
    // Index 1 puts the back button right under the title.
    root.addView(button(getString(R.string.action_back)) { showChatHome() }, 1)
    val status = label("")
    val zones = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    val points = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    body.addView(status)
    body.addView(row(button("Start run") { model.startMuleRun() }, button("End run") { model.endMuleRun() }))
    body.addView(label("Zones with pending messages", 20f, 0xFFFFFFFF.toInt()))
    body.addView(zones)
    body.addView(label("Rendezvous points", 20f, 0xFFFFFFFF.toInt()))
    val name = EditText(this).apply { hint = "Name"; setTextColor(0xFFFFFFFF.toInt()) }
    val schedule = EditText(this).apply { hint = "Schedule"; setTextColor(0xFFFFFFFF.toInt()) }
    body.addView(name)
    body.addView(schedule)
    // A point is tied to the zone this device is in now
    body.addView(button("Add point here") {
        // No point is created when the service knows no current zone, the name is blank, or no
        // fingerprint is available. A blank schedule is passed as null.
        val zone = service.getCurrentZone() ?: return@button
        model.createRendezvousPoint(name.text.toString().ifBlank { return@button }, null, zone,
            schedule.text.toString().ifBlank { null }, chatRepository?.getMyFingerprint() ?: return@button)
    })
    body.addView(points)
    // The transform only rebuilds views, and the empty collect keeps the combined flow running.
    // Each emission from any of the four flows redraws the status, zone and point sections.
    track(lifecycleScope.launch {
        combine(model.uiState, model.selectedZones, model.availableZones, model.rendezvousPoints) { state, selected, available, rendezvous ->
            status.text = buildString {
                val run = state.currentRunStats
                if (state.isActive) append("Run to ${state.destinationZones.joinToString()}: ${state.loadedMessageCount} loaded, " +
                    "${run.messagesDelivered} delivered, ${run.messagesReceived} received, ${run.durationMinutes} min\n")
                else append("No run. Selected: ${model.getEstimatedMessageCount()} messages\n")
                state.errorMessage?.let { append("$it\n") }
                val life = state.lifetimeStats
                append("Runs ${life.totalRuns}, delivered ${life.totalMessagesDelivered}, received ${life.totalMessagesReceived}, " +
                    "zones ${life.totalZonesCovered}, ${life.totalRunTimeMinutes} min, score ${life.muleScore}")
            }
            zones.removeAllViews()
            available.forEach { info ->
                zones.addView(button("${if (info.zoneHash in selected) "☑" else "☐"} ${info.zoneHash}: ${info.messageCount}") {
                    model.toggleZoneSelection(info.zoneHash)
                })
            }
            points.removeAllViews()
            rendezvous.forEach { point ->
                points.addView(label("${point.name} ${point.schedule ?: ""} (${point.visitCount} visits)", 16f, 0xFFFFFFFF.toInt()))
                // Each rendezvous point gets three actions, each passed straight to the model with
                // the point or its id.
                points.addView(row(
                    button("Visited") { model.visitRendezvousPoint(point.id) },
                    button("Carry there") { model.selectRendezvousZone(point) },
                    button(getString(R.string.action_delete)) { model.deleteRendezvousPoint(point.id) }
                ))
            }
        }.collect {}
    })
}

// ============================================================================
// DIRECT MESSAGES
// ============================================================================

private fun MainActivity.openDirectMessages(contact: Contact) {
    val repository = chatRepository ?: return
    // The title uses the nickname, or the fingerprint when the nickname is empty.
    val (root, body) = screen("${getString(R.string.dm_title)}: ${contact.nickname.ifEmpty { contact.fingerprint }}")
    val input = field(R.string.chat_input_hint)
    root.addView(button(getString(R.string.action_back)) { showChatHome() }, 1)
    root.addView(input)
    root.addView(button(getString(R.string.chat_send)) {
        val text = input.text.toString()
        if (text.isBlank()) return@button
        input.setText("")
        // The view is not updated here. The sent text appears when the stored conversation below
        // emits it.
        lifecycleScope.launch { messenger?.sendDM(contact, text) }
    })
    // The saved conversation: the Messenger saves both directions
    track(lifecycleScope.launch {
        // The conversation is keyed by the contact's public key, and each emission redraws it in
        // full.
        repository.getDirectMessagesForContact(contact.publicKey).collect { list ->
            body.removeAllViews()
            if (list.isEmpty()) body.addView(label(getString(R.string.dm_empty)))
            list.forEach { dm ->
                body.addView(label(if (dm.isIncoming) "${contact.nickname}: ${dm.content}" else dm.content, 16f,
                    if (dm.isIncoming) 0xFFFFFFFF.toInt() else 0xFF4CAF50.toInt()))
            }
        }
    })
}
