/*
 * Keeps one WebSocket to a relay. connect opens the socket, sends a Register frame with the
 * fingerprint and its signature, and then suspends until a REGISTERED reply succeeds, fails, or 15
 * seconds pass. After that a coroutine pings while registered. Every decoded server frame,
 * REGISTERED included, is emitted on incomingMessages. All outgoing requests pass through send,
 * which requires both a socket and a successful registration. The socket and registered fields are
 * read by caller threads and written by OkHttp's listener threads.
 */
package com.galvitor.chat.relay

import android.util.Base64
import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * One WebSocket connection to the relay server: registers this device's fingerprint (signed),
 * joins rooms, and carries room messages and direct messages (payloads Base64 NO_WRAP).
 */
class RelayClient(
    private val getIdentityFingerprint: () -> String,
    private val signChallenge: (String) -> String,
    private val pingIntervalMs: Long = 30_000L
) {
    /**
     * A read timeout of zero stops OkHttp from dropping a socket that stays idle between frames;
     * the pinger keeps the connection active instead.
     */
    private val client = OkHttpClient.Builder().readTimeout(0, TimeUnit.MILLISECONDS).build()
    /**
     * With a SupervisorJob, a failing child coroutine does not cancel the scope, so later pingers
     * can still launch.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }

    @Volatile private var socket: WebSocket? = null
    @Volatile private var registered = false
    private var pinger: Job? = null

    /**
     * tryEmit succeeds without suspending while no more than 256 frames are waiting for slow
     * collectors. When no collectors are subscribed, frames are not kept.
     */
    private val _incomingMessages = MutableSharedFlow<ServerMessage>(extraBufferCapacity = 256)
    val incomingMessages: Flow<ServerMessage> = _incomingMessages.asSharedFlow()

    /** Connected and registered with the relay. */
    val isCurrentlyConnected: Boolean get() = registered

    fun isReady(): Boolean = registered

    /** Opens the socket and registers; returns once the relay has accepted the registration. */
    suspend fun connect(url: String) {
        // Cancels any previous pinger and closes any previous socket, so only one connection is
        // live at a time.
        disconnect()
        val accepted = CompletableDeferred<Unit>()
        // The fingerprint is read once, before the socket opens, and the Register frame signs
        // exactly this value.
        val fingerprint = getIdentityFingerprint()
        val ws = client.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                webSocket.send(json.encodeToString(ClientMessage.Register.serializer(),
                    ClientMessage.Register(fingerprint = fingerprint, signature = signChallenge(fingerprint))))
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                val message = decode(text) ?: return
                if (message is ServerMessage.Registered) {
                    if (message.success) {
                        registered = true
                        accepted.complete(Unit)
                    } else {
                        accepted.completeExceptionally(IllegalStateException(message.error ?: "registration refused"))
                    }
                }
                // Frames that match no known type were already dropped by decode.
                _incomingMessages.tryEmit(message)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = lost(webSocket)

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // Completing an already completed deferred does nothing, so a failure after
                // registration only clears the state through lost.
                accepted.completeExceptionally(t)
                lost(webSocket)
            }
        })
        socket = ws
        try {
            // On timeout this throws TimeoutCancellationException, which the catch below handles
            // like any other failure.
            withTimeout(CONNECT_TIMEOUT_MS) { accepted.await() }
        } catch (e: Exception) {
            // A newer connect may have replaced this socket: only this attempt is dropped
            if (socket === ws) disconnect() else ws.cancel()
            throw e
        }
        pinger = scope.launch {
            // The delay comes first, so the first Ping goes out one interval after registration.
            // The loop ends once lost or disconnect clears registered.
            while (isActive && registered) {
                delay(pingIntervalMs)
                // A failed send is swallowed here, and the loop then stops when registered turns
                // false.
                runCatching { send(ClientMessage.Ping.serializer(), ClientMessage.Ping()) }
            }
        }
    }

    private fun lost(webSocket: WebSocket) {
        // Late callbacks from a replaced socket do not match, so they leave the current connection
        // untouched.
        if (webSocket === socket) {
            registered = false
            socket = null
        }
    }

    fun disconnect() {
        pinger?.cancel()
        registered = false
        // 1000 is the WebSocket normal-closure code.
        socket?.close(1000, null)
        socket = null
    }

    suspend fun joinRoom(roomHash: String) = send(ClientMessage.JoinRoom.serializer(), ClientMessage.JoinRoom(roomHash = roomHash))

    suspend fun leaveRoom(roomHash: String) = send(ClientMessage.LeaveRoom.serializer(), ClientMessage.LeaveRoom(roomHash = roomHash))

    suspend fun sendRoomMessage(roomHash: String, payload: ByteArray) = send(
        ClientMessage.RoomMsg.serializer(),
        ClientMessage.RoomMsg(roomHash = roomHash, payload = Base64.encodeToString(payload, Base64.NO_WRAP))
    )

    suspend fun sendDirectMessage(to: String, payload: ByteArray) = send(
        ClientMessage.DirectMessage.serializer(),
        ClientMessage.DirectMessage(to = to, payload = Base64.encodeToString(payload, Base64.NO_WRAP))
    )

    suspend fun requestSync(roomHash: String, before: Long, limit: Int) =
        send(ClientMessage.Sync.serializer(), ClientMessage.Sync(roomHash = roomHash, before = before, limit = limit))

    private fun <T> send(serializer: KSerializer<T>, message: T) {
        // Throws IllegalStateException before registration, or after the connection is lost.
        val ws = socket?.takeIf { registered } ?: throw IllegalStateException("Not connected to relay")
        // OkHttp's send returns false when the socket is closed or closing, or when its outgoing
        // queue is full.
        check(ws.send(json.encodeToString(serializer, message))) { "Relay connection is closing" }
    }

    /** ServerMessage subclasses carry their tag in their own type field. */
    private fun decode(text: String): ServerMessage? = try {
        // The type field picks the serializer, and an unknown tag yields null, so that frame is
        // dropped without a log.
        val serializer: KSerializer<out ServerMessage>? = when (json.parseToJsonElement(text).jsonObject["type"]?.jsonPrimitive?.content) {
            "REGISTERED" -> ServerMessage.Registered.serializer()
            "DM" -> ServerMessage.Dm.serializer()
            "OFFLINE_MSGS" -> ServerMessage.OfflineMsgs.serializer()
            "ROOM_MSG" -> ServerMessage.RoomMsg.serializer()
            "PEER_JOINED" -> ServerMessage.PeerJoined.serializer()
            "PEER_LEFT" -> ServerMessage.PeerLeft.serializer()
            "PONG" -> ServerMessage.Pong.serializer()
            "SYNC_RES" -> ServerMessage.SyncRes.serializer()
            "ERROR" -> ServerMessage.Error.serializer()
            else -> null
        }
        serializer?.let { json.decodeFromString(it, text) }
    } catch (e: Exception) {
        // Malformed JSON or a frame missing required fields is logged and dropped, and the
        // connection stays open.
        Log.w(TAG, "Unreadable relay message: ${e.message}")
        null
    }

    companion object {
        private const val TAG = "RelayClient"
        private const val CONNECT_TIMEOUT_MS = 15_000L
    }
}
