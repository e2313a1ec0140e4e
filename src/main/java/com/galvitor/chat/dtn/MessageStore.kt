package com.galvitor.chat.dtn

import com.galvitor.chat.routing.RoutingProfile
import com.galvitor.chat.zone.ZoneHash
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * MessageStore - DTN message custody and forwarding queue.
 *
 * Key responsibilities:
 * - Store messages when devices can't directly connect
 * - Hand off messages to relays going toward destination
 * - Carry messages until delivered or expired
 */
class MessageStore(
    private val profile: RoutingProfile
) {
    private val mutex = Mutex()
    // Read without the mutex too (manifests, lookups), so a map that other coroutines may change
    private val messages = ConcurrentHashMap<String, StoredMessage>() // messageId -> message

    private val MAX_MESSAGES = 10_000
    private val MAX_SIZE_MB = 50
    private val MAX_SIZE_BYTES = MAX_SIZE_MB * 1024 * 1024

    private var currentSizeBytes = 0L

    /** The database copy of what is carried, which mule runs read (the mesh service sets it). */
    var persistent: PersistentMessageStore? = null

    // =========================================================================
    // INGESTION
    // =========================================================================

    /**
     * Add a message to the store.
     */
    suspend fun addMessage(msg: StoredMessage) = mutex.withLock {
        // A duplicate id is ignored, so its bytes are not counted twice.
        if (!messages.containsKey(msg.id)) {
            messages[msg.id] = msg
            // Size is payload plus routing hint, and every removal path subtracts the same sum to
            // keep the total consistent.
            currentSizeBytes += msg.payload.size + msg.destRoutingHint.size
            // Eviction may remove the message just added if it scores lowest.
            evictIfNeeded()
            persistent?.addMessage(MessageConverter.toDtnMessage(msg))
        }
    }

    /**
     * Add multiple messages.
     */
    suspend fun addMessages(msgs: List<StoredMessage>) {
        // Each message takes the lock separately, so other calls can interleave.
        msgs.forEach { addMessage(it) }
    }

    // =========================================================================
    // QUERIES
    // =========================================================================

    /**
     * Check if message is already in store.
     */
    fun has(id: String): Boolean = messages.containsKey(id)

    /**
     * Get a message by ID.
     */
    fun get(id: String): StoredMessage? = messages[id]

    /**
     * Get messages by IDs.
     */
    fun getByIds(ids: List<String>): List<StoredMessage> {
        return ids.mapNotNull { messages[it] }
    }

    /**
     * Get all messages.
     */
    fun getAllMessages(): List<StoredMessage> = messages.values.toList()

    /**
     * Get store size.
     */
    fun size(): Int = messages.size

    /**
     * Check if store has capacity.
     */
    fun hasCapacity(): Boolean = messages.size < MAX_MESSAGES && currentSizeBytes < MAX_SIZE_BYTES

    /**
     * Get messages eligible for forwarding to a peer.
     * Does NOT mutate shared state.
     */
    suspend fun getMessagesForPeer(
        peerZones: List<ZoneHash>
    ): List<StoredMessage> {
        // At most 100 unexpired messages with hops left are returned, highest score first.
        return messages.values
            .filter { msg ->
                // Check if peer serves destination metro (prefix match, first 2 chars)
                peerZones.any { zone ->
                    zone.value.take(2) == msg.destMetro.value.take(2)
                }
            }
            .filter { it.expiresAt > System.currentTimeMillis() }
            .filter { it.hopsRemaining > 0 }
            .sortedByDescending { calculatePriority(it) }
            .take(100)
    }

    /**
     * Get messages for a specific recipient fingerprint.
     */
    fun getMessagesForRecipient(fingerprint: String): List<StoredMessage> {
        return messages.values
            .filter { it.destFingerprint == fingerprint }
            .filter { it.expiresAt > System.currentTimeMillis() }
            .sortedBy { it.priority.ordinal } // Highest priority (lowest ordinal) first
    }

    // =========================================================================
    // MUTATIONS
    // =========================================================================

    /**
     * Remove a message (delivered or expired).
     */
    suspend fun remove(id: String): Unit? = mutex.withLock {
        persistent?.removeMessage(id)
        val msg = messages.remove(id)
        if (msg != null) {
            currentSizeBytes -= msg.payload.size + msg.destRoutingHint.size
            // Returns Unit when something was removed and null when the id was absent.
            return@withLock Unit
        }
        return@withLock null
    }

    /**
     * Remove delivered messages.
     */
    suspend fun removeDelivered(ids: List<String>) = mutex.withLock {
        persistent?.removeDelivered(ids)
        ids.forEach { id ->
            messages.remove(id)?.let {
                currentSizeBytes -= it.payload.size + it.destRoutingHint.size
            }
        }
    }

    /**
     * Clean up expired messages.
     */
    suspend fun cleanupExpired() = mutex.withLock {
        val now = System.currentTimeMillis()
        val expired = messages.filter { it.value.expiresAt <= now }.keys
        expired.forEach { id ->
            messages.remove(id)?.let {
                currentSizeBytes -= it.payload.size + it.destRoutingHint.size
            }
        }
    }

    /**
     * Decrement hop count for a message.
     * The stored message is replaced by a copy with one hop fewer.
     */
    suspend fun decrementHops(id: String) = mutex.withLock {
        val msg = messages[id] ?: return@withLock
        // The hop count never drops below zero.
        if (msg.hopsRemaining > 0) {
            messages[id] = msg.copy(hopsRemaining = msg.hopsRemaining - 1)
        }
    }

    // =========================================================================
    // PRIORITY CALCULATION
    // =========================================================================

    fun calculatePriority(msg: StoredMessage): Float {
        // Enum order sets the base weight (EMERGENCY, the first, weighs most), so reordering
        // Priority changes scores.
        var score = (Priority.entries.size - 1 - msg.priority.ordinal).toFloat() * 10

        // Routing bias based on destination metro
        val zoneAffinity = profile.isRelevant(msg.destMetro).toFloat()
        score += zoneAffinity * 20

        // Age penalty (older = lower priority)
        val ageRatio = (System.currentTimeMillis() - msg.createdAt).toFloat() / (msg.expiresAt - msg.createdAt).coerceAtLeast(1L)
        // A message halfway to expiry keeps 75% of its score and one at expiry keeps 50%. The
        // divisor is at least 1, so equal creation and expiry times cannot divide by zero.
        score *= (1 - ageRatio * 0.5f)

        // Carry duration penalty (held too long = lower priority)
        msg.pickedUpAt?.let { pickup ->
            val carryHours = (System.currentTimeMillis() - pickup) / (60 * 60 * 1000)
            if (carryHours > 6) score *= 0.8f
            // Both penalties apply past 24 hours, giving 0.8 × 0.5 = 0.4.
            if (carryHours > 24) score *= 0.5f
        }

        return score
    }

    // =========================================================================
    // EVICTION
    // =========================================================================

    private fun evictIfNeeded() {
        val now = System.currentTimeMillis()

        // First remove expired
        val expired = messages.filter { it.value.expiresAt <= now }.keys.toList()
        expired.forEach { id ->
            messages.remove(id)?.let {
                currentSizeBytes -= it.payload.size + it.destRoutingHint.size
            }
        }

        // If still over capacity, evict by lowest priority (never EMERGENCY)
        if (messages.size > MAX_MESSAGES || currentSizeBytes > MAX_SIZE_BYTES) {
            val toEvict = messages.values
                .sortedBy { calculatePriority(it) }
                .take((messages.size - MAX_MESSAGES).coerceAtLeast(0) + 10)
                .filter { it.priority != Priority.EMERGENCY }

            toEvict.forEach { msg ->
                messages.remove(msg.id)
                currentSizeBytes -= msg.payload.size + msg.destRoutingHint.size
            }
        }
    }

}
