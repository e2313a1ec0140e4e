/*
 * Turns gossip-exchange messages into byte frames and back. `serialize` picks a type byte and a
 * JSON object for each subclass, then writes the type byte followed by the JSON's UTF-8 text.
 * `deserialize` reads the first byte to choose the matching private decoder for the rest of the
 * frame. Each subclass has one serializer/deserializer pair, and the two must use the same JSON
 * keys. Bad framing or JSON syntax returns null. A missing required key or an unknown priority
 * name inside valid JSON throws out of `deserialize` instead.
 */
package com.galvitor.chat.dtn

import android.util.Base64
import com.galvitor.chat.crypto.X3DH
import com.galvitor.chat.zone.ZoneHash
import org.json.JSONArray
import org.json.JSONObject

/**
 * Messages exchanged between two peers during a gossip exchange.
 *
 * Wire format: [1 byte: message type] [UTF-8 JSON payload bytes]
 */
sealed class ExchangeMessage {

    /** Handshake. Exchange identity + reachable zones. */
    data class Hello(
        val fingerprint: String,
        val nickname: String,
        val reachableZones: List<ZoneHash>,
        val currentZone: ZoneHash?,
        val keyBundle: X3DH.PreKeyBundle?,
        val muleDestinations: List<ZoneHash>? = null,
        val isMule: Boolean = false,
    ) : ExchangeMessage()

    /** "Show me what you have for these zones." */
    data class ManifestRequest(val wantedZones: List<ZoneHash>) : ExchangeMessage()

    /** Compact listing of messages this peer carries for the requested zones. */
    data class ManifestResponse(val available: List<MessageManifestEntry>) : ExchangeMessage()

    /** "Send me these specific messages." */
    data class MessageRequest(val ids: List<String>) : ExchangeMessage()

    /** The actual message payloads. */
    data class MessageResponse(val messages: List<StoredMessage>) : ExchangeMessage()

    /** Delivery confirmations: ids of messages that were delivered. */
    data class DeliveryConfirmations(val delivered: List<String>) : ExchangeMessage()

    // ── Serialization ─────────────────────────────────────────────

    fun serialize(): ByteArray {
        /**
         * The `when` has no else branch, so adding a new subclass fails to compile until it gets a
         * type byte and a serializer here.
         */
        val (type, json) = when (this) {
            is Hello -> TYPE_HELLO to serializeHello(this)
            is ManifestRequest -> TYPE_MANIFEST_REQUEST to serializeManifestRequest(this)
            is ManifestResponse -> TYPE_MANIFEST_RESPONSE to serializeManifestResponse(this)
            is MessageRequest -> TYPE_MESSAGE_REQUEST to serializeMessageRequest(this)
            is MessageResponse -> TYPE_MESSAGE_RESPONSE to serializeMessageResponse(this)
            is DeliveryConfirmations -> TYPE_DELIVERY_CONFIRMATIONS to serializeDeliveryConfirmations(this)
        }
        /**
         * Frame layout example: a 10-byte JSON payload gives an 11-byte frame, with the type byte
         * at index 0 and the JSON at indices 1 to 10.
         */
        val payload = json.toString().toByteArray(Charsets.UTF_8)
        val frame = ByteArray(1 + payload.size)
        frame[0] = type
        payload.copyInto(frame, 1)
        return frame
    }

    /**
     * These byte values are the wire tags that `deserialize` dispatches on, so both peers must use
     * the same mapping.
     */
    companion object {
        const val TYPE_HELLO: Byte = 0x01
        const val TYPE_MANIFEST_REQUEST: Byte = 0x02
        const val TYPE_MANIFEST_RESPONSE: Byte = 0x03
        const val TYPE_MESSAGE_REQUEST: Byte = 0x04
        const val TYPE_MESSAGE_RESPONSE: Byte = 0x05
        const val TYPE_DELIVERY_CONFIRMATIONS: Byte = 0x06

        fun deserialize(data: ByteArray): ExchangeMessage? {
            // A one-byte frame still gets past this check, but parsing the empty remainder as JSON
            // throws, so it also ends up as null.
            if (data.isEmpty()) return null
            val type = data[0]
            // Only the top-level JSON parse is guarded here; exceptions from the per-type decoders
            // below are not caught.
            val json = try {
                JSONObject(String(data, 1, data.size - 1, Charsets.UTF_8))
            } catch (_: Exception) {
                return null
            }
            // An unrecognised type byte yields null rather than an exception.
            return when (type) {
                TYPE_HELLO -> deserializeHello(json)
                TYPE_MANIFEST_REQUEST -> deserializeManifestRequest(json)
                TYPE_MANIFEST_RESPONSE -> deserializeManifestResponse(json)
                TYPE_MESSAGE_REQUEST -> deserializeMessageRequest(json)
                TYPE_MESSAGE_RESPONSE -> deserializeMessageResponse(json)
                TYPE_DELIVERY_CONFIRMATIONS -> deserializeDeliveryConfirmations(json)
                else -> null
            }
        }

        private fun serializeHello(h: Hello): JSONObject = JSONObject().apply {
            put("fingerprint", h.fingerprint)
            put("nickname", h.nickname)
            put("zones", JSONArray(h.reachableZones.map { it.value }))
            // Optional values are left out instead of written as JSON null, which is what the
            // `optString(..., null)` reads in `deserializeHello` expect.
            h.currentZone?.let { put("currentZone", it.value) }
            h.keyBundle?.let { put("keyBundle", it.toJson()) }
            // Mule destinations are written only when `isMule` is true, so a non-mule Hello that
            // carries destinations decodes with `muleDestinations` set to null.
            if (h.isMule) {
                put("isMule", true)
                h.muleDestinations?.let { put("muleDestinations", JSONArray(it.map { z -> z.value })) }
            }
        }

        /**
         * Fingerprint, nickname and zones are required and throw if absent. The key bundle is read
         * back as a string and passed to `X3DH.PreKeyBundle.fromJson`.
         */
        private fun deserializeHello(json: JSONObject): Hello = Hello(
            fingerprint = json.getString("fingerprint"),
            nickname = json.getString("nickname"),
            reachableZones = json.getJSONArray("zones").let { arr ->
                (0 until arr.length()).map { ZoneHash(arr.getString(it)) }
            },
            currentZone = json.optString("currentZone", null)?.let { ZoneHash(it) },
            keyBundle = json.optString("keyBundle", null)?.let { X3DH.PreKeyBundle.fromJson(it) },
            isMule = json.optBoolean("isMule", false),
            muleDestinations = if (json.has("muleDestinations") && !json.isNull("muleDestinations")) {
                // The `has` and `isNull` checks above make an absent key and an explicit JSON null
                // both decode to null rather than throw.
                json.getJSONArray("muleDestinations").let { arr ->
                    (0 until arr.length()).map { ZoneHash(arr.getString(it)) }
                }
            } else null,
        )

        /**
         * Zones travel as their raw `value` strings in a JSON array, in list order.
         */
        private fun serializeManifestRequest(r: ManifestRequest): JSONObject = JSONObject().apply {
            put("zones", JSONArray(r.wantedZones.map { it.value }))
        }

        private fun deserializeManifestRequest(json: JSONObject): ManifestRequest = ManifestRequest(
            wantedZones = json.getJSONArray("zones").let { arr ->
                (0 until arr.length()).map { ZoneHash(arr.getString(it)) }
            },
        )

        /**
         * Each manifest entry sends only metadata (id, destination, priority, size, timestamp) so
         * the peer can choose what to fetch with a `MessageRequest`.
         */
        private fun serializeManifestResponse(r: ManifestResponse): JSONObject = JSONObject().apply {
            val arr = JSONArray()
            r.available.forEach { e ->
                arr.put(JSONObject().apply {
                    put("id", e.id)
                    put("destMetro", e.destMetro.value)
                    // Priority is sent by enum name, so renaming a constant breaks decoding,
                    // because `Priority.valueOf` throws on a name it does not know.
                    put("priority", e.priority.name)
                    put("sizeBytes", e.sizeBytes)
                    put("createdAt", e.createdAt)
                })
            }
            put("available", arr)
        }

        /**
         * `sizeBytes` is read with `getInt` and `createdAt` with `getLong`, matching the numeric
         * types that are written.
         */
        private fun deserializeManifestResponse(json: JSONObject): ManifestResponse = ManifestResponse(
            available = json.getJSONArray("available").let { arr ->
                (0 until arr.length()).map { i ->
                    val o = arr.getJSONObject(i)
                    MessageManifestEntry(
                        id = o.getString("id"),
                        destMetro = ZoneHash(o.getString("destMetro")),
                        priority = Priority.valueOf(o.getString("priority")),
                        sizeBytes = o.getInt("sizeBytes"),
                        createdAt = o.getLong("createdAt"),
                    )
                }
            },
        )

        /**
         * Ids are sent as a plain JSON array of strings, and the order is kept.
         */
        private fun serializeMessageRequest(r: MessageRequest): JSONObject = JSONObject().apply {
            put("ids", JSONArray(r.ids))
        }

        private fun deserializeMessageRequest(json: JSONObject): MessageRequest = MessageRequest(
            ids = json.getJSONArray("ids").let { arr ->
                (0 until arr.length()).map { arr.getString(it) }
            },
        )

        /**
         * `pickedUpAt` is not written. The receiver fills it with its own clock time when it
         * decodes.
         */
        private fun serializeMessageResponse(r: MessageResponse): JSONObject = JSONObject().apply {
            val arr = JSONArray()
            r.messages.forEach { m ->
                arr.put(JSONObject().apply {
                    put("id", m.id)
                    put("destFingerprint", m.destFingerprint)
                    put("destMetro", m.destMetro.value)
                    // Binary fields use Base64 `NO_WRAP` so the encoded strings contain no line
                    // breaks. Decoding must use the same flag.
                    put("destRoutingHint", Base64.encodeToString(m.destRoutingHint, Base64.NO_WRAP))
                    put("payload", Base64.encodeToString(m.payload, Base64.NO_WRAP))
                    put("priority", m.priority.name)
                    put("createdAt", m.createdAt)
                    put("expiresAt", m.expiresAt)
                    put("hopsRemaining", m.hopsRemaining)
                    put("carrierCount", m.carrierCount)
                })
            }
            put("messages", arr)
        }

        /**
         * Every decode adds one to `carrierCount`. For example, a sent value of 2 becomes 3, and
         * an absent key becomes 1 + 1 = 2. `hopsRemaining` is passed through unchanged, or set to
         * 10 when absent.
         */
        private fun deserializeMessageResponse(json: JSONObject): MessageResponse = MessageResponse(
            messages = json.getJSONArray("messages").let { arr ->
                (0 until arr.length()).map { i ->
                    val o = arr.getJSONObject(i)
                    StoredMessage(
                        id = o.getString("id"),
                        destFingerprint = o.getString("destFingerprint"),
                        destMetro = ZoneHash(o.getString("destMetro")),
                        destRoutingHint = Base64.decode(o.getString("destRoutingHint"), Base64.NO_WRAP),
                        payload = Base64.decode(o.getString("payload"), Base64.NO_WRAP),
                        priority = Priority.valueOf(o.getString("priority")),
                        createdAt = o.getLong("createdAt"),
                        expiresAt = o.getLong("expiresAt"),
                        pickedUpAt = o.optLong("pickedUpAt", System.currentTimeMillis()),
                        hopsRemaining = o.optInt("hopsRemaining", 10),
                        carrierCount = o.optInt("carrierCount", 1) + 1,
                    )
                }
            },
        )

        /**
         * Confirmations carry only message ids, with the same array-of-strings shape as
         * `MessageRequest`.
         */
        private fun serializeDeliveryConfirmations(r: DeliveryConfirmations): JSONObject = JSONObject().apply {
            put("delivered", JSONArray(r.delivered))
        }

        /**
         * Missing `delivered` throws a `JSONException`, which `deserialize` does not catch.
         */
        private fun deserializeDeliveryConfirmations(json: JSONObject): DeliveryConfirmations = DeliveryConfirmations(
            delivered = json.getJSONArray("delivered").let { arr ->
                (0 until arr.length()).map { arr.getString(it) }
            },
        )
    }
}
