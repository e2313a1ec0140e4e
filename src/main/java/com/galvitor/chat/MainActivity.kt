/*
 * Runs a working calculator as the launcher, and its "=" key is the only entry point to everything
 * else. Before setup, an exact trigger value opens SetupActivity. After setup, the typed text is
 * hashed and matched against the kill code, passcode and decoy code. The passcode opens the
 * encrypted repository, shows the chat home from ChatScreen.kt, and walks a permission queue; only
 * after that is the mesh service started and bound. The service connection waits for the service's
 * Messenger, then saves each received room message for as long as the activity scope lives. The
 * activity also holds the chat screens' shared state, and a recursive-descent parser evaluates the
 * display text.
 */
package com.galvitor.chat

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.IBinder
import android.util.Base64
import android.view.Gravity
import android.view.KeyEvent
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.lifecycle.lifecycleScope
import com.galvitor.chat.permissions.PermissionGroup
import com.galvitor.chat.permissions.PermissionManager
import com.galvitor.chat.crypto.X3DH
import com.galvitor.chat.data.ChatRepository
import com.galvitor.chat.data.entities.Contact
import com.galvitor.chat.data.entities.SecuritySettings
import com.galvitor.chat.security.DecoyMode
import com.galvitor.chat.service.MeshForegroundService
import com.galvitor.chat.security.SecureStorage
import com.galvitor.chat.ui.calculator.skins.CalculatorSkin
import com.galvitor.chat.ui.calculator.skins.CalculatorSkins
import java.math.BigDecimal
import java.math.MathContext
import kotlin.math.PI
import kotlin.math.E
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * The launcher: a working calculator in the saved skin. "=" first checks the typed number
 * against the setup trigger (before setup) or the stored codes (after setup).
 */
class MainActivity : AppCompatActivity() {

    private lateinit var skin: CalculatorSkin
    private lateinit var display: TextView
    private val expression = StringBuilder()
    /**
     * Survives showCalculator rebuilds. Only MC resets it.
     */
    private var memory = 0.0
    /** The mesh service, bound after unlock for the chat screen. */
    var meshService: MeshForegroundService? = null
        private set
    /**
     * The source of both messenger and transportManager. It is cleared by wipeAllData but not by
     * onServiceDisconnected.
     */
    private var meshBinder: MeshForegroundService.MeshBinder? = null
    private val meshConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // A binder of any other type leaves everything unset.
            meshBinder = binder as? MeshForegroundService.MeshBinder ?: return
            meshService = meshBinder?.getService()
            meshService?.chatInFront = true
            // Each hello packet's key bundle is saved through HelloPacketKeyBundleSaver, together
            // with both fingerprints and the peer's nickname.
            meshService?.setHelloListener { hello, peerFingerprint ->
                HelloPacketKeyBundleSaver(JSONObject(hello.keyBundle!!.toJson()), hello.fingerprint, peerFingerprint,
                    this@MainActivity, hello.nickname).run()
            }
            // The service builds its Messenger once started: the home screen binds to it then
            lifecycleScope.launch {
                withContext(Dispatchers.IO) {
                    // Polls every 100 ms on the IO dispatcher for at most 30,000 ms, about 300
                    // checks. It stops when both the Messenger and the safety manager exist. After
                    // a timeout the code below runs regardless.
                    withTimeoutOrNull(30_000) { while (messenger == null || meshService?.getSafetyManager() == null) delay(100) }
                }
                // The redraw adds the status bar and safety tools to home, but never replaces an
                // open room.
                if (currentRoom == null && chatRepository != null) showChatHome()
                // Received room messages are saved whatever screen is shown
                messenger?.roomMessages()?.collect { m ->
                    ReceivedMessageSaver(this@MainActivity, m.id, m.content, m.senderNickname, m.senderFingerprint, m.timestamp).run()
                }
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            meshService = null
        }
    }

    // ------------------------------------------------------------------------
    // The chat screen's state (ChatScreen.kt builds the views)
    // ------------------------------------------------------------------------

    class Room(val id: String, val name: String, val createdAt: Long)

    /**
     * status is mutable because send results and delivery updates change it in place.
     */
    class ChatMessage(
        val id: String,
        val text: String,
        val from: String,
        val isMe: Boolean,
        var status: MessageStatus,
        val timestamp: Long
    )

    /** The states DeliveryStatusView shows. */
    enum class MessageStatus { SENDING, SENT, DELIVERED, QUEUED_DTN, FAILED }

    class DiscoveredDevice(val name: String, val address: String, val isCalcChat: Boolean, val rssi: Int)

    var chatRepository: ChatRepository? = null
    /**
     * Maps fingerprint to contact. It is filled by the home screen and discoverContact, and read
     * for the safety recipients.
     */
    val discoveredContacts = mutableMapOf<String, Contact>()
    /**
     * Both fields are set when the user confirms matching safety numbers.
     */
    var pendingQrVerificationContact: Contact? = null
    var pendingQrSafetyNumber: String? = null
    var currentRoom: Room? = null
    /** This device's fingerprint in the open room. */
    var fingerprint: String = ""
    /**
     * Holds the open room's messages. openRoom refills it and ChatScreen's collectors update it.
     */
    val messages = mutableListOf<ChatMessage>()
    /**
     * Set by openRoom. Room decryption and sync requests return early while these are null.
     */
    internal var roomKey: ByteArray? = null
    internal var roomHash: String? = null
    internal var messageList: LinearLayout? = null
    /**
     * Read through the binder on each access, so both are null until the service is bound.
     */
    internal val messenger get() = meshBinder?.getMessenger()
    internal val transportManager get() = meshBinder?.getTransportManager()

    /** A contact seen in a room again: its nickname and last-seen time are kept current. */
    suspend fun discoverContact(nickname: String, fingerprint: String, roomId: String) {
        // A fingerprint that is neither cached nor stored is ignored, so only known contacts are
        // updated.
        val known = discoveredContacts[fingerprint] ?: chatRepository?.getContactByFingerprint(fingerprint) ?: return
        val seen = known.copy(nickname = nickname, lastSeenAt = System.currentTimeMillis())
        discoveredContacts[fingerprint] = seen
        chatRepository?.saveContact(seen)
    }

    /** A room payload decrypted with the open room's key; null when it is not for this room. */
    fun decrypt(payload: String): String? {
        val key = roomKey ?: return null
        // Any exception thrown while decrypting also yields null.
        return runCatching { messenger?.decryptFromRoom(payload, key) }.getOrNull()
    }

    fun renderMessages() = renderMessageList()

    /** Asks the relay for the room's messages older than [before] (0: the newest). */
    fun sendSyncRequest(before: Long, limit: Int) {
        // Returns early when no room is open or no relay exists. The request runs on IO and its
        // failures are dropped.
        val hash = roomHash ?: return
        val relay = meshService?.getRelayClient() ?: return
        lifecycleScope.launch(Dispatchers.IO) { runCatching { relay.requestSync(hash, before, limit) } }
    }

    /** Set after "=", so the next digit starts a new expression instead of extending the result. */
    private var showingResult = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showCalculator()
    }

    private fun showCalculator() {
        val prefs = SecureStorage.getEncryptedPrefs(this)
        // The skin is read from encrypted preferences on every rebuild, so after wipeAllData it
        // comes from freshly cleared preferences.
        skin = CalculatorSkins.fromString(prefs.getString("skin", null) ?: "")
        expression.clear()
        showingResult = false

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(skin.backgroundColor)
            setPadding(16, 16, 16, 16)
        }
        display = TextView(this).apply {
            contentDescription = getString(R.string.a11y_calculator_display)
            textSize = skin.displayFontSize
            setTextColor(skin.displayTextColor)
            setBackgroundColor(skin.displayBackgroundColor)
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
            setPadding(24, 0, 24, 0)
            maxLines = 1
            if (skin.useMonospaceDisplay) typeface = Typeface.MONOSPACE
            // The display takes weight 2 against 1 for each key row. With only the five basic rows
            // it fills 2/7 of the height.
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 2f)
            text = "0"
        }
        root.addView(display)

        val rows = mutableListOf<List<Key>>()
        if (skin.showScientificRow) {
            rows += listOf(fn(R.string.btn_sin), fn(R.string.btn_cos), fn(R.string.btn_tan), fn(R.string.btn_ln), fn(R.string.btn_log), fn(R.string.btn_sqrt))
            // Square and power append their own symbols, while the remaining keys append their
            // label text.
            rows += listOf(special(R.string.btn_square, "²"), special(R.string.btn_power, "^"), special(R.string.btn_pi), special(R.string.btn_e), special(R.string.btn_open_paren), special(R.string.btn_close_paren))
        }
        if (skin.showMemoryRow) {
            rows += listOf(
                Key(R.string.btn_mc, KeyKind.SPECIAL) { memory = 0.0 },
                Key(R.string.btn_mr, KeyKind.SPECIAL) { append(formatNumber(memory)) },
                Key(R.string.btn_m_plus, KeyKind.SPECIAL) { evaluate(expression.toString())?.let { memory += it } },
                Key(R.string.btn_m_minus, KeyKind.SPECIAL) { evaluate(expression.toString())?.let { memory -= it } }
            )
        }
        rows += listOf(
            Key(R.string.btn_clear, KeyKind.SPECIAL) { expression.clear(); showingResult = false },
            Key(R.string.btn_sign, KeyKind.SPECIAL) { toggleSign() },
            special(R.string.btn_percent), op(R.string.btn_divide)
        )
        rows += listOf(digit(R.string.btn_7), digit(R.string.btn_8), digit(R.string.btn_9), op(R.string.btn_multiply))
        rows += listOf(digit(R.string.btn_4), digit(R.string.btn_5), digit(R.string.btn_6), op(R.string.btn_minus))
        rows += listOf(digit(R.string.btn_1), digit(R.string.btn_2), digit(R.string.btn_3), op(R.string.btn_plus))
        rows += listOf(
            digit(R.string.btn_0), digit(R.string.btn_decimal),
            Key(R.string.btn_backspace, KeyKind.SPECIAL) {
                // After a result, backspace clears everything. Otherwise it drops the last
                // character, and does nothing on an empty expression.
                if (showingResult) expression.clear() else if (expression.isNotEmpty()) expression.setLength(expression.length - 1)
                showingResult = false
            },
            Key(R.string.btn_equals, KeyKind.EQUALS) { onEquals() }
        )

        val spacing = skin.buttonSpacing.toInt()
        rows.forEach { row ->
            val line = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f)
            }
            row.forEach { key -> line.addView(createButton(key, spacing)) }
            root.addView(line)
        }
        setContentView(root)
    }

    companion object {
        /**
         * This request code is shared with the home screen's permission cards, so their results
         * also reach onRequestPermissionsResult.
         */
        internal const val REQUEST_PERMISSIONS = 42
    }

    /**
     * The kind picks the skin's colour pair and decides whether the click handler redraws the
     * display.
     */
    private enum class KeyKind { NUMBER, OPERATOR, SPECIAL, EQUALS }

    private class Key(val label: Int, val kind: KeyKind, val action: () -> Unit)

    private fun digit(label: Int) = Key(label, KeyKind.NUMBER) { append(getString(label)) }
    /**
     * Operators and specials keep a shown result to build on, while digits and functions start
     * fresh.
     */
    private fun op(label: Int) = Key(label, KeyKind.OPERATOR) { append(getString(label), keepResult = true) }
    private fun special(label: Int, text: String? = null) =
        Key(label, KeyKind.SPECIAL) { append(text ?: getString(label), keepResult = true) }
    private fun fn(label: Int) = Key(label, KeyKind.SPECIAL) { append(getString(label) + "(") }

    private fun createButton(key: Key, spacing: Int): Button {
        val (background, textColor) = when (key.kind) {
            KeyKind.NUMBER -> skin.numberButtonColor to skin.numberButtonTextColor
            KeyKind.OPERATOR -> skin.operatorButtonColor to skin.operatorButtonTextColor
            KeyKind.SPECIAL -> skin.specialButtonColor to skin.specialButtonTextColor
            KeyKind.EQUALS -> skin.equalsButtonColor to skin.equalsButtonTextColor
        }
        return Button(this).apply {
            text = getString(key.label)
            isAllCaps = false
            textSize = skin.buttonFontSize
            setTextColor(textColor)
            this.background = GradientDrawable().apply {
                setColor(background)
                cornerRadius = skin.buttonCornerRadius
            }
            elevation = skin.buttonElevation
            // A width of 0 with weight 1 gives every key in a row the same width.
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f).apply {
                setMargins(spacing, spacing, spacing, spacing)
            }
            setOnClickListener {
                key.action()
                // "=" writes the display itself: a result, or the error text
                if (key.kind != KeyKind.EQUALS) updateDisplay()
            }
        }
    }

    /** After a result, digits start over while operators continue from the result. */
    private fun append(text: String, keepResult: Boolean = false) {
        // For example, after "=" shows 12, pressing 3 gives "3" while pressing × gives "12×".
        if (showingResult && !keepResult) expression.clear()
        showingResult = false
        expression.append(text)
    }

    private fun toggleSign() {
        showingResult = false
        var start = expression.length
        // Scans back over the trailing number's digits and dots. start ends at that number's first
        // character, or at the end when there is none.
        while (start > 0 && (expression[start - 1].isDigit() || expression[start - 1] == '.')) start--
        val minus = getString(R.string.btn_minus)
        // A minus counts as a sign only at the very start or after "(", an operator or "^". For
        // 5×12, the character before 12 is ×, so a minus is inserted before 12, and a second press
        // deletes it. For 3 minus 4, the minus follows a digit, so another minus is inserted
        // before 4, which parses as 3 minus negative 4.
        val unary = start > 0 && expression.startsWith(minus, start - 1) &&
            (start == 1 || expression[start - 2] in "(+−×÷^")
        if (unary) expression.deleteCharAt(start - 1) else expression.insert(start, minus)
    }

    private fun updateDisplay() {
        display.text = if (expression.isEmpty()) "0" else expression
    }

    private fun onEquals() {
        val input = expression.toString()
        // Before setup only the exact trigger opens setup. Any other input falls through to
        // ordinary evaluation.
        if (!SecureStorage.isSetupComplete(this)) {
            if (input == CalcChatApplication.SETUP_TRIGGER) {
                expression.clear()
                startActivity(Intent(this, SetupActivity::class.java))
                return
            }
        } else if (input.isNotEmpty() && checkCodes(input)) {
            return
        }
        val result = evaluate(input)
        // Cleared before the branches, so after an error the next key starts a new expression.
        expression.clear()
        when {
            result == null || result.isNaN() -> {
                display.text = getString(R.string.calc_error)
                showingResult = false
            }
            result.isInfinite() -> {
                display.text = getString(R.string.calc_infinity)
                showingResult = false
            }
            else -> {
                // The formatted result stays in the expression, so operators can continue from it.
                expression.append(formatNumber(result))
                showingResult = true
                updateDisplay()
            }
        }
    }

    /** The passcode, kill code and decoy code share one salt, so one hash is compared with all three. */
    private fun checkCodes(input: String): Boolean {
        val prefs = SecureStorage.getEncryptedPrefs(this)
        val salt = SecureStorage.getSalt(this) ?: return false
        val hash = SecureStorage.hashPasscode(input, salt)
        // The branches are tested in order: kill code, then passcode, then decoy. A code that was
        // never stored reads as null and matches nothing.
        when (hash) {
            prefs.getString("kill_code_hash", null) -> wipeAllData()
            prefs.getString("passcode_hash", null) -> unlock(input)
            // The decoy notes view replaces the calculator.
            prefs.getString(DecoyMode.KEY_DECOY_HASH, null) -> setContentView(DecoyMode.createNotesView(this))
            else -> return false
        }
        return true
    }

    private fun unlock(passcode: String) {
        expression.clear()
        lifecycleScope.launch {
            // The database is opened off the main thread, and only then is the shared instance
            // fetched.
            withContext(Dispatchers.IO) { openRepository(passcode) }
            chatRepository = ChatRepository.getInstance()
            showChatHome()
            // Home is drawn first, and the permission walk that ends in startMesh runs on top of
            // it.
            askPermissionsThenStartMesh()
        }
    }

    /**
     * Opens the database with a key derived from the passcode, loads or creates the identity and
     * its key bundle, and writes the security settings row from what setup stored.
     */
    private suspend fun openRepository(passcode: String) {
        val prefs = SecureStorage.getEncryptedPrefs(this)
        // Without a stored salt the repository is not initialized.
        val salt = SecureStorage.getSalt(this) ?: return
        // The database key is derived from the passcode and salt.
        val repository = ChatRepository.initialize(this, SecureStorage.deriveKey(passcode, salt).encoded)
        val identity = repository.getIdentityKeyPair()
        repository.getOrCreateKeyBundle()
        repository.loadCachedKeys()
        // Runs after the identity and key bundle exist, and before the settings row is written.
        repository.checkAndRotateSignedPreKey()
        val nickname = prefs.getString("nickname", null) ?: "Anonymous"
        repository.setNickname(nickname)
        // The row is written only once. An existing row is left as it is, so later preference
        // changes are not copied here.
        if (repository.getSecuritySettings() == null) {
            repository.saveSecuritySettings(
                SecuritySettings(
                    passcodeHash = prefs.getString("passcode_hash", null) ?: "",
                    passcodeSalt = Base64.encodeToString(salt, Base64.NO_WRAP),
                    killCodeHash = prefs.getString("kill_code_hash", null) ?: "",
                    decoyCodeHash = prefs.getString(DecoyMode.KEY_DECOY_HASH, null),
                    decoyEnabled = prefs.contains(DecoyMode.KEY_DECOY_HASH),
                    calculatorSkin = skin.type.name,
                    language = prefs.getString("language", null) ?: "en",
                    globalNickname = nickname,
                    identityColorHash = SecureStorage.generateColorHash(nickname, X3DH.generateFingerprint(identity.publicKey)),
                    setupComplete = true,
                    setupCompletedAt = System.currentTimeMillis()
                )
            )
        }
    }

    internal val permissionManager by lazy { PermissionManager(this) }
    private val permissionQueue = mutableListOf<PermissionGroup>()

    /** The mesh starts once each missing permission group has been asked for (or declined). */
    private fun askPermissionsThenStartMesh() {
        // The queue is rebuilt on each unlock from the groups still missing.
        permissionQueue.clear()
        permissionQueue += permissionManager.getInitialPermissionsToRequest()
        askNextPermission()
    }

    internal fun askNextPermission() {
        // An empty queue ends the walk by starting the mesh. removeFirstOrNull means each group is
        // asked at most once per walk.
        val group = permissionQueue.removeFirstOrNull() ?: return startMesh()
        val permissions = permissionManager.getPermissionsForGroup(group)
        // A group with any permanently denied permission gets the settings dialog, and the walk
        // moves on at once without waiting for it.
        if (permissions.any { permissionManager.isPermanentlyDenied(it) }) {
            permissionManager.showSettingsDialog(this, group)
            return askNextPermission()
        }
        // Requesting continues the walk in onRequestPermissionsResult, and declining continues it
        // right here.
        permissionManager.showPermissionRequestDialog(this, group,
            onRequest = { ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS) },
            onDeny = { askNextPermission() })
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results for other request codes are passed to super only.
        if (requestCode != REQUEST_PERMISSIONS) return
        permissionManager.handlePermissionResult(permissions.map { it }.toTypedArray(), grantResults, this)
        askNextPermission()
    }

    private fun startMesh() {
        // The foreground service is started only when enabled. Binding happens either way, and
        // BIND_AUTO_CREATE creates the service for the binding when needed.
        if (MeshForegroundService.isEnabled(this)) MeshForegroundService.start(this)
        bindService(Intent(this, MeshForegroundService::class.java), meshConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onResume() {
        super.onResume()
        // Chat counts as in front only after unlock.
        meshService?.chatInFront = chatRepository != null
    }

    override fun onPause() {
        meshService?.chatInFront = false
        super.onPause()
    }

    /** The volume-key code of the panic button works wherever the app is open. */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        val volumeUp = keyCode == KeyEvent.KEYCODE_VOLUME_UP
        if (volumeUp || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // When the panic button consumes the press, returning true stops the default volume
            // handling.
            if (meshService?.getSafetyManager()?.panicButton?.onVolumePress(volumeUp) == true) return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        meshService?.setHelloListener(null)
        // Unbinds only while a connection exists.
        if (meshService != null) unbindService(meshConnection)
        super.onDestroy()
    }

    /** The kill code: every preference file and database goes, and the calculator starts as on a fresh install. */
    private fun wipeAllData() {
        meshService?.setHelloListener(null)
        if (meshService != null) unbindService(meshConnection)
        // Nulling these makes later code see no service, repository or open data.
        meshService = null
        meshBinder = null
        chatRepository = null
        MeshForegroundService.stop(this)
        ChatRepository.clear()
        val prefsDir = java.io.File(applicationInfo.dataDir, "shared_prefs")
        prefsDir.listFiles()?.forEach { file ->
            val name = file.name.removeSuffix(".xml")
            // Each preference file is cleared and committed synchronously, then deleted by its
            // name without the .xml suffix.
            getSharedPreferences(name, MODE_PRIVATE).edit().clear().commit()
            deleteSharedPreferences(name)
        }
        // Every database the app owns is deleted.
        databaseList().forEach { deleteDatabase(it) }
        showCalculator()
    }

    // ------------------------------------------------------------------------
    // Evaluation: recursive descent over the display text
    // ------------------------------------------------------------------------

    private fun formatNumber(value: Double): String =
        BigDecimal(value).round(MathContext(12)).stripTrailingZeros().toPlainString()
            .replace("-", getString(R.string.btn_minus))

    /** Null when the text is not a complete expression. */
    private fun evaluate(text: String): Double? = try {
        // Both require failures and the explicit number error throw IllegalArgumentException,
        // which becomes null here.
        Parser(text).parse()
    } catch (e: IllegalArgumentException) {
        null
    }

    private class Parser(private val s: String) {
        private var pos = 0

        fun parse(): Double {
            val value = expression()
            // Leftover text makes the whole input invalid, so "2)" is rejected.
            require(pos == s.length)
            return value
        }

        private fun peek(): Char? = s.getOrNull(pos)

        private fun eat(token: String): Boolean {
            if (!s.startsWith(token, pos)) return false
            pos += token.length
            return true
        }

        /**
         * Precedence rises from here through term, power, unary and postfix to primary. + and −
         * are left-associative, so 8−3−2 is 3.
         */
        private fun expression(): Double {
            var value = term()
            while (true) {
                value = when {
                    eat("+") -> value + term()
                    eat("−") || eat("-") -> value - term()
                    else -> return value
                }
            }
        }

        private fun term(): Double {
            var value = power()
            while (true) {
                value = when {
                    eat("×") || eat("*") -> value * power()
                    // Dividing by 0.0 gives Infinity or NaN rather than an exception. onEquals
                    // shows these as the infinity or error text.
                    eat("÷") || eat("/") -> value / power()
                    // Implicit multiplication: 2π, 3(4), 2sin(0)
                    peek()?.let { it.isLetterOrDigit() || it in "(π√." } == true -> value * power()
                    else -> return value
                }
            }
        }

        private fun power(): Double {
            val base = unary()
            // Recursing into power makes ^ right-associative, so 2^3^2 is 2^9 = 512. The base
            // comes from unary, so −2^2 is (−2)^2 = 4.
            return if (eat("^")) Math.pow(base, power()) else base
        }

        private fun unary(): Double = when {
            eat("−") || eat("-") -> -unary()
            eat("+") -> unary()
            else -> postfix()
        }

        private fun postfix(): Double {
            var value = primary()
            while (true) {
                value = when {
                    // Postfix operators repeat: 50% is 0.5, and 3²² is 81.
                    eat("%") -> value / 100
                    eat("²") -> value * value
                    else -> return value
                }
            }
        }

        private fun primary(): Double {
            // The trigonometric functions take degrees, so sin(90) is 1.
            val functions = mapOf<String, (Double) -> Double>(
                "sin" to { Math.sin(Math.toRadians(it)) },
                "cos" to { Math.cos(Math.toRadians(it)) },
                "tan" to { Math.tan(Math.toRadians(it)) },
                "ln" to Math::log,
                "log" to Math::log10
            )
            // A function name matches only when "(" follows it, and f is then applied to
            // primary(), which parses the parenthesised argument. For example, sin(30) gives 0.5,
            // and "ln(" never matches "log(".
            functions.entries.firstOrNull { s.startsWith(it.key + "(", pos) }?.let { (name, f) ->
                pos += name.length
                return f(primary())
            }
            return when {
                eat("(") -> expression().also { require(eat(")")) }
                // √ takes one primary, so √16 is 4 and √(9+7) is 4.
                eat("√") -> Math.sqrt(primary())
                eat("π") -> PI
                // Because e is a constant, "1e5" reads as 1, then e, then 5 joined by implicit
                // multiplication, giving about 13.59.
                eat("e") -> E
                else -> {
                    val start = pos
                    while (peek()?.let { it.isDigit() || it == '.' } == true) pos++
                    require(pos > start)
                    s.substring(start, pos).toDoubleOrNull() ?: throw IllegalArgumentException(s)
                }
            }
        }
    }
}
