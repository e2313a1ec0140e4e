/*
 * Keeps DTN messages in a database reached through the DAO, mirrored in a concurrent in-memory
 * cache keyed by message id, and scores each accepted message with a PriorityCalculator built from
 * the routing profile. The calls that add, remove and clean up messages run under one Mutex, so
 * the duplicate check, insert and eviction happen as one step. Reads and the hop, delivered and
 * confirmed updates go straight to the DAO and patch the cache only for ids already in it.
 * Construction starts three coroutines: a one-time cache load, an hourly cleanup and a 15-minute
 * score refresh, which run until shutdown. The messageCount and storageUsed flows are refreshed
 * from DAO counts, not from the cache.
 */
package com.galvitor.chat.dtn

import android.util.Log
import com.galvitor.chat.data.dao.DtnMessageDao
import com.galvitor.chat.data.entities.DtnMessage
import com.galvitor.chat.routing.RoutingProfile
import com.galvitor.chat.zone.ZoneHash
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Persistent message store backed by a DAO, with an in-memory cache.
 */
class PersistentMessageStore(
    private val dao: DtnMessageDao,
    private val profile: RoutingProfile
) {
    companion object {
        private const val TAG = "PersistentMessageStore"
        
        // Storage limits
        const val MAX_MESSAGES = 10_000
        /**
         * The limits are 10,000 messages and 52,428,800 bytes for the whole store, and 65,536
         * bytes per message as measured by getSizeBytes.
         */
        const val MAX_STORAGE_BYTES = 50L * 1024 * 1024  // 50 MB
        const val MAX_MESSAGE_SIZE_BYTES = 64 * 1024  // 64 KB
        
        // Cleanup intervals
        private const val CLEANUP_INTERVAL_MS = 60 * 60_000L  // 1 hour
        private const val SCORE_UPDATE_INTERVAL_MS = 15 * 60_000L  // 15 minutes
    }
    
    /**
     * SupervisorJob keeps one failing background loop from cancelling the others, and the IO
     * dispatcher runs their blocking DAO work.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Guards addMessage, removeMessage, removeDelivered and cleanup. A coroutine Mutex is not
     * reentrant, so none of these may call another of them from inside its lock.
     */
    private val mutex = Mutex()
    
    private val priorityCalculator = PriorityCalculator(profile)
    
    // In-memory cache of stored messages (reduces DB queries)
    private val messageCache = ConcurrentHashMap<String, DtnMessage>()
    /**
     * Set only after a successful load. loadCache is launched once from init, so a failed load
     * leaves the cache to fill from later reads and adds.
     */
    private var cacheLoaded = false
    
    // Stats flows
    private val _messageCount = MutableStateFlow(0)
    val messageCount: StateFlow<Int> = _messageCount.asStateFlow()
    
    private val _storageUsed = MutableStateFlow(0L)
    val storageUsed: StateFlow<Long> = _storageUsed.asStateFlow()
    
    // Recently seen message IDs for deduplication
    private val recentlySeenIds = Collections.synchronizedSet(mutableSetOf<String>())
    /**
     * mutableSetOf gives a LinkedHashSet, so first() is the oldest id added and trimming drops ids
     * in insertion order.
     */
    private val maxRecentIds = 5000
    
    /**
     * The three launches run concurrently. The cleanup and score loops wait a full interval first,
     * so the first cleanup happens an hour after construction.
     */
    init {
        // Load cache on startup
        scope.launch {
            loadCache()
        }
        
        // Periodic cleanup
        scope.launch {
            periodicCleanup()
        }
        
        // Periodic score updates
        scope.launch {
            periodicScoreUpdate()
        }
    }
    
    /**
     * Add a new message to the store.
     * Returns true if message was added, false if rejected.
     */
    suspend fun addMessage(msg: DtnMessage): Boolean = mutex.withLock {
        // Check for duplicates
        if (recentlySeenIds.contains(msg.id) || dao.exists(msg.id)) {
            // The in-memory set is checked before the database query, so a recent duplicate costs
            // no query.
            Log.d(TAG, "Rejecting duplicate message: ${msg.id}")
            return@withLock false
        }
        
        // Check message size
        if (msg.getSizeBytes() > MAX_MESSAGE_SIZE_BYTES) {
            Log.w(TAG, "Rejecting oversized message: ${msg.getSizeBytes()} bytes")
            return@withLock false
        }
        
        // Check if expired
        if (msg.isExpired()) {
            Log.d(TAG, "Rejecting expired message: ${msg.id}")
            return@withLock false
        }
        
        // Calculate priority score
        val scoredMsg = msg.copy(priorityScore = priorityCalculator.calculate(msg))
        
        // Add to database
        val result = dao.insert(scoredMsg)
        // A -1 row id is taken to mean the row was not inserted, for example when another writer
        // stored the id after the exists check.
        if (result == -1L) {
            Log.d(TAG, "Message already exists: ${msg.id}")
            return@withLock false
        }
        
        // Update cache and tracking
        messageCache[msg.id] = scoredMsg
        trackRecentId(msg.id)
        
        // Stats are refreshed before eviction, and checkEviction refreshes them again if it
        // deletes anything.
        updateStats()
        
        // Check if eviction needed
        checkEviction()
        
        Log.d(TAG, "Added message ${msg.id} with score ${scoredMsg.priorityScore}")
        return@withLock true
    }
    
    /**
     * Add multiple messages.
     */
    suspend fun addMessages(messages: List<DtnMessage>): Int {
        // Each message takes and releases the lock on its own, so other writers can run between
        // them. The result counts the messages that addMessage accepted.
        var added = 0
        for (msg in messages) {
            if (addMessage(msg)) added++
        }
        return added
    }
    
    /**
     * Get message by ID.
     */
    suspend fun getMessage(id: String): DtnMessage? {
        // Check cache first
        messageCache[id]?.let { return it }
        
        // Query database
        val msg = dao.getById(id)
        // A database hit is cached for later reads. This path does not take the mutex.
        msg?.let { messageCache[id] = it }
        return msg
    }
    
    /**
     * Check if message exists.
     */
    suspend fun hasMessage(id: String): Boolean {
        // True also for an id still held in recentlySeenIds after its row was removed, so a
        // removed message counts as seen until its id is trimmed.
        return messageCache.containsKey(id) || 
               recentlySeenIds.contains(id) || 
               dao.exists(id)
    }
    
    /**
     * Get messages by IDs.
     */
    suspend fun getByIds(ids: List<String>): List<DtnMessage> {
        // Check cache first
        val result = mutableListOf<DtnMessage>()
        val uncachedIds = mutableListOf<String>()
        
        for (id in ids) {
            val cached = messageCache[id]
            if (cached != null) {
                result.add(cached)
            } else {
                uncachedIds.add(id)
            }
        }
        
        if (uncachedIds.isEmpty()) return result
        
        // Query database for uncached
        for (id in uncachedIds) {
            // One query runs per uncached id, and ids not found are left out. Cached hits come
            // first in the result, so it does not follow the order of the input ids.
            val msg = dao.getById(id)
            if (msg != null) {
                result.add(msg)
                messageCache[id] = msg
            }
        }
        
        return result
    }
    
    /**
     * Get all messages.
     */
    suspend fun getAllMessages(): List<DtnMessage> {
        // Reads the database directly, bypassing the cache.
        return dao.getAll()
    }
    
    /**
     * Get messages for specific zones.
     */
    suspend fun getMessagesForZones(zones: List<ZoneHash>): List<DtnMessage> {
        val now = System.currentTimeMillis()
        // Zones are grouped by the first two characters of their hash. For example, "ab12", "ab34"
        // and "cd56" give the prefixes "ab" and "cd", so two queries return at most 100 rows each.
        val metroHashes = zones.map { it.value.take(2) }.distinct()
        return metroHashes.flatMap { dao.getByMetroPrefix(it, now, limit = 100) }
    }
    
    /**
     * Get messages destined for a specific fingerprint.
     */
    suspend fun getMessagesForFingerprint(fingerprint: String): List<DtnMessage> {
        val now = System.currentTimeMillis()
        return dao.getByFingerprint(fingerprint, now)
    }
    
    /**
     * Remove a message.
     */
    suspend fun removeMessage(id: String): Unit = mutex.withLock {
        dao.deleteById(id)
        messageCache.remove(id)
        updateStats()
    }
    
    /**
     * Remove multiple messages.
     */
    suspend fun removeDelivered(ids: List<String>): Unit = mutex.withLock {
        // An empty list skips both the delete and the stats query.
        if (ids.isNotEmpty()) {
            dao.deleteByIds(ids)
            ids.forEach { messageCache.remove(it) }
            updateStats()
            Log.d(TAG, "Removed ${ids.size} delivered messages")
        }
    }
    
    /**
     * Decrement hops for a message.
     */
    suspend fun decrementHops(id: String) {
        dao.decrementHops(id)
        // The database stays authoritative. The cache is patched only when the message is
        // already cached, in one step, so a message removed meanwhile is not put back.
        messageCache.computeIfPresent(id) { _, msg -> msg.copy(hopsRemaining = msg.hopsRemaining - 1) }
    }
    
    /**
     * Mark message as delivered.
     */
    suspend fun markDelivered(id: String) {
        val now = System.currentTimeMillis()
        // The same timestamp is written to the database and the cached copy.
        dao.markDelivered(id, now)
        messageCache.computeIfPresent(id) { _, msg -> msg.copy(deliveredAt = now) }
    }
    
    /**
     * Mark message as confirmed.
     */
    suspend fun markConfirmed(id: String) {
        val now = System.currentTimeMillis()
        dao.markConfirmed(id, now)
        messageCache.computeIfPresent(id) { _, msg -> msg.copy(deliveryConfirmedAt = now) }
    }
    
    /**
     * Get store size.
     */
    suspend fun size(): Int = dao.getCount()
    
    /**
     * Check if store has capacity.
     */
    suspend fun hasCapacity(): Boolean {
        // Both limits must be strictly below their maximum. A null byte total, as from an empty
        // table, counts as 0.
        val count = dao.getCount()
        val storage = dao.getTotalStorageBytes() ?: 0L
        return count < MAX_MESSAGES && storage < MAX_STORAGE_BYTES
    }
    
    /**
     * Get storage statistics.
     */
    suspend fun getStatistics(): StoreStatistics {
        // Priorities 0 to 3 are counted separately. The delivered window is 24*60*60*1000 =
        // 86,400,000 ms, the last 24 hours.
        val now = System.currentTimeMillis()
        return StoreStatistics(
            dao.getCount(),
            dao.getTotalStorageBytes() ?: 0L,
            dao.getCountByPriority(0),
            dao.getCountByPriority(1),
            dao.getCountByPriority(2),
            dao.getCountByPriority(3),
            dao.getAverageAgeHours(now) ?: 0f,
            dao.getDeliveredSince(now - 24 * 60 * 60 * 1000),
            dao.getCountByMetro()
        )
    }
    
    /**
     * Cleanup expired and old messages.
     */
    suspend fun cleanup(): Unit = mutex.withLock {
        val now = System.currentTimeMillis()
        
        // Remove expired
        val expiredCount = dao.deleteExpired(now)
        if (expiredCount > 0) {
            Log.d(TAG, "Cleaned up $expiredCount expired messages")
        }
        
        // Remove messages with no hops left
        val noHopsCount = dao.deleteNoHops()
        if (noHopsCount > 0) {
            Log.d(TAG, "Cleaned up $noHopsCount messages with no hops")
        }
        
        // Update cache to remove deleted
        val remainingIds = dao.getAll().map { it.id }.toSet()
        // The two deletes above go through the DAO only, so the cache is reconciled against a
        // fresh list of the ids that remain.
        messageCache.keys.removeIf(ExcludeKnownIds(remainingIds))
        
        // Trim recent IDs set
        while (recentlySeenIds.size > maxRecentIds) {
            // trackRecentId already holds the set at 5000 or fewer, so this loop only trims if the
            // set grew some other way.
            recentlySeenIds.remove(recentlySeenIds.first())
        }
        
        updateStats()
    }
    
    /**
     * Cancel background work.
     */
    fun shutdown() {
        // Stops the load and both loops. The public methods still work, because they run in the
        // caller's coroutine, not in this scope.
        scope.cancel()
    }
    
    // ==================== Private helpers ====================
    
    private suspend fun loadCache() {
        if (cacheLoaded) return
        
        try {
            val messages = dao.getAll()
            messages.forEach { messageCache[it.id] = it }
            cacheLoaded = true
            updateStats()
            Log.d(TAG, "Loaded ${messages.size} messages into cache")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load message cache", e)
        }
    }
    
    private suspend fun updateStats() {
        // Counts come from the database, so the flows include rows that never entered the cache.
        _messageCount.value = dao.getCount()
        _storageUsed.value = dao.getTotalStorageBytes() ?: 0L
    }
    
    /**
     * Adding an id that is already present does not move it, so its place in trimming order does
     * not change.
     */
    private fun trackRecentId(id: String) {
        recentlySeenIds.add(id)
        if (recentlySeenIds.size > maxRecentIds) {
            // Remove oldest entry
            recentlySeenIds.remove(recentlySeenIds.first())
        }
    }
    
    /**
     * Once over either limit, the count target toEvict leaves 100 slots of headroom. For example,
     * 10,001 messages give 10,001 - 10,000 + 100 = 101, so the 101 lowest scorers are fetched and
     * all are kept. When bytes are over, every row is fetched. Rows past toEvict are kept while
     * excess is still positive, and each kept row subtracts its payload size. With toEvict 0, an
     * excess of 3000 and payloads of 2000 each, the first row leaves 1000, the second leaves -1000
     * and the third is spared.
     */
    private suspend fun checkEviction() {
        val count = dao.getCount()
        val storage = dao.getTotalStorageBytes() ?: 0L
        
        if (count > MAX_MESSAGES || storage > MAX_STORAGE_BYTES) {
            // Evict lowest priority messages: past the count limit, and until the bytes fit
            val toEvict = (count - MAX_MESSAGES + 100).coerceAtLeast(0)
            var excess = storage - MAX_STORAGE_BYTES
            val messages = dao.getLowestScoring(if (excess > 0) count else toEvict)
                .filterIndexed { i, msg -> i < toEvict || (excess > 0).also { excess -= msg.payload.size } }
            if (messages.isNotEmpty()) {
                val ids = messages.map { it.id }
                dao.deleteByIds(ids)
                ids.forEach { messageCache.remove(it) }
                Log.d(TAG, "Evicted ${ids.size} low-priority messages")
                updateStats()
            }
        }
    }
    
    private suspend fun periodicCleanup() {
        while (true) {
            // The delay comes before the work, so each cycle runs one full interval after the
            // previous one. A failing cleanup is logged and the loop keeps going.
            delay(CLEANUP_INTERVAL_MS)
            try {
                cleanup()
            } catch (e: Exception) {
                Log.e(TAG, "Periodic cleanup failed", e)
            }
        }
    }
    
    private suspend fun periodicScoreUpdate() {
        while (true) {
            delay(SCORE_UPDATE_INTERVAL_MS)
            try {
                updateAllScores()
            } catch (e: Exception) {
                Log.e(TAG, "Score update failed", e)
            }
        }
    }
    
    /**
     * Runs without the mutex. A score is written only if it moved by more than 0.1: a change from
     * 4.05 to 4.12 is skipped, while 4.05 to 4.2 is stored. Only ids already cached are patched in
     * memory.
     */
    private suspend fun updateAllScores() {
        val messages = dao.getAll()
        for (msg in messages) {
            val newScore = priorityCalculator.calculate(msg)
            if (abs(newScore - msg.priorityScore) > 0.1f) {
                dao.updateScore(msg.id, newScore)
                messageCache[msg.id]?.let {
                    messageCache[msg.id] = it.copy(priorityScore = newScore)
                }
            }
        }
    }
}
