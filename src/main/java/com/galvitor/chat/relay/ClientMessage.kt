/*
 * Describes the messages a client sends to the relay as a sealed hierarchy of serializable data
 * classes. Each subclass has a type field whose default is its own tag string, so callers set only
 * the data fields.
 */
package com.galvitor.chat.relay

import kotlinx.serialization.Serializable

/**
 * Sealed, so a when over a ClientMessage must cover all seven subclasses.
 */
sealed class ClientMessage {

    @Serializable
    data class Register(
        val type: String = "REGISTER",
        val fingerprint: String,
        val signature: String
    ) : ClientMessage()

    @Serializable
    data class DirectMessage(
        val type: String = "DM",
        val to: String,
        val payload: String
    ) : ClientMessage()

    /**
     * Room messages, joins, leaves and syncs all name the room by roomHash.
     */
    @Serializable
    data class RoomMsg(
        val type: String = "ROOM_MSG",
        val roomHash: String,
        val payload: String
    ) : ClientMessage()

    @Serializable
    data class JoinRoom(
        val type: String = "JOIN_ROOM",
        val roomHash: String
    ) : ClientMessage()

    @Serializable
    data class LeaveRoom(
        val type: String = "LEAVE_ROOM",
        val roomHash: String
    ) : ClientMessage()

    /** A page of the room's history: messages older than [before] (0: the newest), newest first. */
    @Serializable
    data class Sync(
        val type: String = "SYNC",
        val roomHash: String,
        val before: Long,
        val limit: Int
    ) : ClientMessage()

    /**
     * Ping carries only its type tag and no data.
     */
    @Serializable
    data class Ping(
        val type: String = "PING"
    ) : ClientMessage()
}
