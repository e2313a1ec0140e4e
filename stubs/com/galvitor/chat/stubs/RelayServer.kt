// STAND-IN: the relay server, which is not part of this repository. A small working WebSocket
// relay: registers fingerprints, routes DMs (queued while the addressee is offline), fans room
// messages out to the room's other members, keeps each room's history for sync (SYNC ->
// SYNC_RES pages, newest first) and tells members who joins and leaves.
// Start it: mvn -q compile exec:java -Dexec.mainClass=com.galvitor.chat.stubs.RelayServer -Dexec.args="8765"
package com.galvitor.chat.stubs

import java.net.InetSocketAddress
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.Json
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer

class RelayServer(port: Int, host: String = "127.0.0.1") : WebSocketServer(InetSocketAddress(host, port)) {

    private val fingerprints = mutableMapOf<WebSocket, String>()
    private val online = mutableMapOf<String, WebSocket>()
    private val rooms = mutableMapOf<String, MutableSet<String>>()
    private val offline = mutableMapOf<String, MutableList<JsonObject>>()
    /** Each room's messages for history sync: {id, from, fp, ts, p} read from the room packets. */
    private val history = mutableMapOf<String, MutableList<JsonObject>>()

    init {
        isReuseAddr = true
    }

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {}

    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {
        synchronized(this) {
            val fp = fingerprints.remove(conn) ?: return
            if (online[fp] === conn) online.remove(fp)
            rooms.keys.toList().forEach { leave(it, fp) }
        }
    }

    override fun onError(conn: WebSocket?, ex: Exception) {}

    override fun onStart() {}

    override fun onMessage(conn: WebSocket, text: String) {
        synchronized(this) { handle(conn, text) }
    }

    private fun handle(conn: WebSocket, text: String) {
        val msg = try {
            Json.parseToJsonElement(text).jsonObject
        } catch (e: Exception) {
            return error(conn, "bad json")
        }
        val type = msg.string("type")
        val fp = fingerprints[conn]
        if (type == "REGISTER") return register(conn, msg.string("fingerprint") ?: return error(conn, "no fingerprint"))
        if (fp == null) return error(conn, "not registered")
        when (type) {
            "DM" -> {
                val to = msg.string("to") ?: return error(conn, "no addressee")
                val dm = obj("type" to "DM", "from" to fp, "payload" to msg.string("payload"), "timestamp" to System.currentTimeMillis())
                online[to]?.send(dm.toString()) ?: offline.getOrPut(to) { mutableListOf() }.add(dm)
            }
            "JOIN_ROOM" -> {
                val room = msg.string("roomHash") ?: return error(conn, "no room")
                val members = rooms.getOrPut(room) { mutableSetOf() }
                if (members.add(fp)) {
                    members.filter { it != fp }.forEach { other ->
                        online[other]?.send(obj("type" to "PEER_JOINED", "roomHash" to room, "fingerprint" to fp).toString())
                        conn.send(obj("type" to "PEER_JOINED", "roomHash" to room, "fingerprint" to other).toString())
                    }
                }
            }
            "LEAVE_ROOM" -> leave(msg.string("roomHash") ?: return error(conn, "no room"), fp)
            "ROOM_MSG" -> {
                val room = msg.string("roomHash") ?: return error(conn, "no room")
                val out = obj("type" to "ROOM_MSG", "roomHash" to room, "from" to fp, "payload" to msg.string("payload"))
                rooms[room]?.filter { it != fp }?.forEach { online[it]?.send(out.toString()) }
                remember(room, msg.string("payload"))
            }
            "SYNC" -> {
                val room = msg.string("roomHash") ?: return error(conn, "no room")
                val before = (msg["before"] as? JsonPrimitive)?.content?.toLongOrNull() ?: 0L
                val limit = (msg["limit"] as? JsonPrimitive)?.content?.toIntOrNull() ?: 50
                val older = (history[room] ?: emptyList<JsonObject>())
                    .filter { before <= 0 || it.long("ts") < before }
                    .sortedByDescending { it.long("ts") }
                val page = older.take(limit)
                conn.send(obj("type" to "SYNC_RES", "roomHash" to room, "messages" to JsonArray(page),
                    "hasMore" to (older.size > limit), "oldest" to (page.lastOrNull()?.long("ts") ?: 0L)).toString())
            }
            "PING" -> conn.send(obj("type" to "PONG").toString())
            else -> error(conn, "unknown type $type")
        }
    }

    private fun register(conn: WebSocket, fp: String) {
        fingerprints[conn] = fp
        online[fp] = conn
        conn.send(obj("type" to "REGISTERED", "success" to true).toString())
        offline.remove(fp)?.let { queued ->
            val messages = queued.map { obj("from" to it.string("from"), "payload" to it.string("payload"), "timestamp" to it["timestamp"]) }
            conn.send(obj("type" to "OFFLINE_MSGS", "messages" to JsonArray(messages)).toString())
        }
    }

    /** Room packets are the app's JSON, Base64; those that are not are kept out of the history. */
    private fun remember(room: String, payload: String?) {
        val packet = try {
            Json.parseToJsonElement(String(java.util.Base64.getDecoder().decode(payload ?: return))).jsonObject
        } catch (e: Exception) {
            return
        }
        val id = packet.string("id") ?: return
        if (history[room]?.any { it.string("id") == id } == true) return
        history.getOrPut(room) { mutableListOf() }.add(obj("id" to id, "from" to packet.string("from"), "fp" to packet.string("fp"),
            "ts" to packet.long("ts"), "p" to packet.string("p")))
    }

    private fun JsonObject.long(key: String) = (this[key] as? JsonPrimitive)?.content?.toLongOrNull() ?: 0L

    private fun leave(room: String, fp: String) {
        val members = rooms[room] ?: return
        if (members.remove(fp)) {
            members.forEach { online[it]?.send(obj("type" to "PEER_LEFT", "roomHash" to room, "fingerprint" to fp).toString()) }
        }
        if (members.isEmpty()) rooms.remove(room)
    }

    private fun error(conn: WebSocket, message: String) = conn.send(obj("type" to "ERROR", "message" to message).toString())

    private fun JsonObject.string(key: String) = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject(pairs.associate { (k, v) ->
        k to when (v) {
            is kotlinx.serialization.json.JsonElement -> v
            is String -> JsonPrimitive(v)
            is Number -> JsonPrimitive(v)
            is Boolean -> JsonPrimitive(v)
            else -> kotlinx.serialization.json.JsonNull
        }
    })

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.getOrNull(0)?.toInt() ?: 8765
            val host = args.getOrNull(1) ?: "127.0.0.1"
            RelayServer(port, host).start()
            println("Relay stand-in listening on ws://$host:$port")
        }
    }
}
