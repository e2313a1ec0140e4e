/*
 * Models the messages a relay server sends to the client as one sealed hierarchy, so a `when` over
 * ServerMessage can cover every subtype. Each subtype carries its wire tag in `type`, which
 * defaults to a fixed constant.
 */
package com.galvitor.chat.relay

import kotlinx.serialization.Serializable

@Serializable
sealed class ServerMessage {
    /**
     * Bundles queued messages as a list of OfflineMessage, unlike Dm, which carries a single
     * payload.
     */
    @Serializable data class OfflineMsgs(
        val type: String = "OFFLINE_MSGS",
        val messages: List<OfflineMessage>
    ) : ServerMessage()

    @Serializable data class Dm(
        val type: String = "DM",
        val from: String,
        val payload: String,
        val timestamp: Long
    ) : ServerMessage()

    @Serializable data class RoomMsg(
        val type: String = "ROOM_MSG",
        val roomHash: String,
        val from: String,
        val payload: String
    ) : ServerMessage()

    @Serializable data class PeerJoined(
        val type: String = "PEER_JOINED",
        val roomHash: String,
        val fingerprint: String
    ) : ServerMessage()

    @Serializable data class PeerLeft(
        val type: String = "PEER_LEFT",
        val roomHash: String,
        val fingerprint: String
    ) : ServerMessage()

    /**
     * `error` defaults to null, so a reply that leaves it out still decodes.
     */
    @Serializable data class Registered(
        val type: String = "REGISTERED",
        val success: Boolean,
        val error: String? = null
    ) : ServerMessage()

    /**
     * A page of room history: messages [{id, from, fp, ts, p}] newest first, whether older ones
     * remain, and the oldest timestamp in the page (the next page's "before").
     */
    @Serializable data class SyncRes(
        val type: String = "SYNC_RES",
        val roomHash: String,
        val messages: kotlinx.serialization.json.JsonArray,
        val hasMore: Boolean,
        val oldest: Long
    ) : ServerMessage()

    /**
     * Carries only its tag and has no other fields.
     */
    @Serializable data class Pong(val type: String = "PONG") : ServerMessage()

    /**
     * `message` has no default, so a decoded Error must include it.
     */
    @Serializable data class Error(
        val type: String = "ERROR",
        val message: String
    ) : ServerMessage()
}
