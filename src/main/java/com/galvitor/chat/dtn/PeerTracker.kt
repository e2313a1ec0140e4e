/*
 * Decides whether to exchange with a peer, identified by fingerprint, and keeps per-peer counts of
 * exchanges and errors plus a timed blacklist. Callers ask shouldExchange before an exchange, then
 * report the outcome through recordSuccessfulExchange or recordFailedExchange. Three failures in a
 * row put the peer on the blacklist for 30 minutes. Both maps live in memory, and every mutating
 * call rewrites them in full to SharedPreferences as JSON; the constructor reads them back.
 * cleanup drops stale entries and caps the number of tracked peers.
 */
package com.galvitor.chat.dtn

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Tracks peer encounters and exchange history
 * Implements rate limiting and temporary blacklisting per peer
 */
class PeerTracker(context: Context) {

    companion object {
        private const val PREFS_NAME = "dtn_peer_tracker"
        private const val KEY_ENCOUNTERS = "peer_encounters"
        private const val KEY_BLACKLIST = "blacklisted_peers"

        // Rate limiting thresholds
        private const val MIN_EXCHANGE_INTERVAL_MS = 5 * 60 * 1000L // 5 minutos
        private const val MAX_EXCHANGES_PER_HOUR = 10
        private const val ENCOUNTER_EXPIRY_MS = 24 * 60 * 60 * 1000L // 24 horas
        private const val BLACKLIST_DURATION_MS = 30 * 60 * 1000L // 30 minutos
        private const val MAX_TRACKED_PEERS = 500
        private const val ERROR_THRESHOLD = 3
    }

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // Thread-safe maps
    private val encounters = ConcurrentHashMap<String, PeerEncounterRecord>()
    /**
     * Holds the time the peer was blacklisted, not when the block ends; expiry is computed against
     * BLACKLIST_DURATION_MS on each check.
     */
    private val blacklist = ConcurrentHashMap<String, Long>() // fingerprint -> blacklist timestamp

    /**
     * State is loaded before any method can run, so the first shouldExchange already sees
     * persisted blacklist entries and last exchange times.
     */
    init {
        loadState()
    }

    /**
     * Check if we should exchange with this peer
     * Returns false if rate-limited or blacklisted
     */
    fun shouldExchange(fingerprint: String): Boolean {
        // 1. Check blacklist
        if (isBlacklisted(fingerprint)) {
            // isBlacklisted may purge an expired entry on the way, so even this query can write to
            // storage.
            return false
        }

        val record = encounters[fingerprint]

        // 2. First sight - allow
        if (record == null) {
            return true
        }

        // 3. Check minimum interval
        val timeSinceLastExchange = System.currentTimeMillis() - record.lastExchangeTime
        // Example: if the last exchange was 4 minutes ago this returns false; at 6 minutes the
        // hourly check decides.
        if (timeSinceLastExchange < MIN_EXCHANGE_INTERVAL_MS) {
            return false
        }

        // 4. Check hourly rate limit
        val recentExchanges = record.exchangeTimes.count {
            System.currentTimeMillis() - it < 60 * 60 * 1000L
        }
        // The 5-minute gap alone would allow up to 12 exchanges per hour, so this cap of 10 is the
        // tighter limit; when exchanging every 6 minutes, the 11th attempt within the hour is
        // refused.
        if (recentExchanges >= MAX_EXCHANGES_PER_HOUR) {
            return false
        }

        // 5. All checks passed
        return true
    }

    /**
     * Record a successful exchange
     */
    fun recordSuccessfulExchange(fingerprint: String, messagesReceived: Int, messagesSent: Int) {
        val record = encounters.getOrPut(fingerprint) { PeerEncounterRecord(fingerprint) }

        val now = System.currentTimeMillis()
        record.lastExchangeTime = now
        record.exchangeTimes.add(now)
        record.successfulExchanges++
        record.totalMessagesReceived += messagesReceived
        record.totalMessagesSent += messagesSent
        // A success breaks the failure streak, so the auto-blacklist needs three failures with no
        // success between them.
        record.consecutiveErrors = 0

        // Clean up old exchange times (keep last hour only)
        record.exchangeTimes.removeIf { now - it > 60 * 60 * 1000L }

        // Pruning keeps only the last hour, the same window shouldExchange counts, so the list
        // stays bounded for an active peer.
        saveState()
    }

    /**
     * Record a failed exchange
     */
    fun recordFailedExchange(fingerprint: String, reason: String) {
        val record = encounters.getOrPut(fingerprint) { PeerEncounterRecord(fingerprint) }
        record.failedExchanges++
        record.consecutiveErrors++
        record.lastErrorReason = reason
        record.lastErrorTime = System.currentTimeMillis()

        // Auto-blacklist after threshold
        if (record.consecutiveErrors >= ERROR_THRESHOLD) {
            // The record was created above, so blacklistPeer also stores the reason and increments
            // blacklistCount on it.
            blacklistPeer(fingerprint, "Too many consecutive errors: $reason")
            // Once the 30-minute blacklist lapses, three new consecutive failures are needed to
            // blacklist the peer again.
            record.consecutiveErrors = 0 // Reset after blacklist
        }

        saveState()
    }

    /**
     * Check if peer is blacklisted
     */
    fun isBlacklisted(fingerprint: String): Boolean {
        val blacklistTime = blacklist[fingerprint] ?: return false

        // Check if blacklist has expired
        if (System.currentTimeMillis() - blacklistTime > BLACKLIST_DURATION_MS) {
            // Expiry is strict: an entry exactly 30 minutes old still counts as blacklisted, and a
            // later query removes it and persists the removal.
            blacklist.remove(fingerprint)
            saveState()
            return false
        }

        return true
    }

    /**
     * Blacklist a peer temporarily
     */
    fun blacklistPeer(fingerprint: String, reason: String) {
        // Calling this again restarts the 30-minute period; for a fingerprint with no encounter
        // record only the timestamp is kept, with no reason or count.
        blacklist[fingerprint] = System.currentTimeMillis()
        encounters[fingerprint]?.apply {
            blacklistReason = reason
            blacklistCount++
        }
        saveState()
    }

    /**
     * Remove peer from blacklist (manual override)
     */
    fun unblacklistPeer(fingerprint: String) {
        blacklist.remove(fingerprint)
        saveState()
    }

    /**
     * Get encounter record for a peer
     */
    fun getEncounterRecord(fingerprint: String): PeerEncounterRecord? {
        return encounters[fingerprint]
    }

    /**
     * Get all tracked encounters
     */
    fun getAllEncounters(): List<PeerEncounterRecord> {
        return encounters.values.toList()
    }

    /**
     * Get blacklisted peers
     */
    fun getBlacklistedPeers(): List<String> {
        // May include entries already past their duration until isBlacklisted or cleanup removes
        // them.
        return blacklist.keys.toList()
    }

    /**
     * Get statistics summary
     */
    fun getStatistics(): PeerTrackerStatistics {
        val encountersList = encounters.values

        return PeerTrackerStatistics(
            totalPeersEncountered = encountersList.size,
            totalExchanges = encountersList.sumOf { it.successfulExchanges + it.failedExchanges },
            successfulExchanges = encountersList.sumOf { it.successfulExchanges },
            failedExchanges = encountersList.sumOf { it.failedExchanges },
            blacklistedPeers = blacklist.size,
            totalMessagesReceived = encountersList.sumOf { it.totalMessagesReceived },
            totalMessagesSent = encountersList.sumOf { it.totalMessagesSent }
        )
    }

    /**
     * Cleanup old records
     */
    fun cleanup() {
        // Expiry uses the later of the last exchange and last error time, so a peer seen only
        // through failures is kept 24 hours from its last error.
        val now = System.currentTimeMillis()

        // Remove expired encounters
        encounters.entries.removeIf { (_, record) ->
            now - maxOf(record.lastExchangeTime, record.lastErrorTime) > ENCOUNTER_EXPIRY_MS
        }

        // Remove expired blacklist entries
        blacklist.entries.removeIf { (_, timestamp) ->
            now - timestamp > BLACKLIST_DURATION_MS
        }

        // Limit total tracked peers
        if (encounters.size > MAX_TRACKED_PEERS) {
            // Eviction drops the records with the oldest lastExchangeTime; with 503 records left
            // after expiry, the three oldest are removed.
            val toRemove = encounters.values
                .sortedBy { it.lastExchangeTime }
                .take(encounters.size - MAX_TRACKED_PEERS)

            toRemove.forEach { encounters.remove(it.fingerprint) }
        }

        saveState()
    }

    /**
     * Clear all tracking data
     */
    fun clear() {
        encounters.clear()
        blacklist.clear()
        saveState()
    }

    /**
     * Only the fields written by saveState are restored; exchangeTimes, consecutiveErrors and the
     * error fields take the record's constructor defaults after a restart.
     */
    private fun loadState() {
        // Load encounters
        prefs.getString(KEY_ENCOUNTERS, null)?.let { json ->
            try {
                val array = JSONArray(json)
                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)
                    val record = PeerEncounterRecord(
                        fingerprint = obj.getString("fp"),
                        lastExchangeTime = obj.optLong("last", 0L),
                        successfulExchanges = obj.optInt("success", 0),
                        failedExchanges = obj.optInt("failed", 0),
                        totalMessagesReceived = obj.optInt("recv", 0),
                        totalMessagesSent = obj.optInt("sent", 0),
                        blacklistCount = obj.optInt("blacklists", 0)
                    )
                    // A parse failure stops the loop but keeps the records already added, so only
                    // the bad entry and those after it are lost.
                    encounters[record.fingerprint] = record
                }
            } catch (e: Exception) {
                // Corrupted state, keep whatever was loaded
            }
        }

        // Load blacklist
        prefs.getString(KEY_BLACKLIST, null)?.let { json ->
            try {
                val array = JSONArray(json)
                for (i in 0 until array.length()) {
                    val obj = array.getJSONObject(i)
                    blacklist[obj.getString("fp")] = obj.getLong("time")
                }
            } catch (e: Exception) {
                // Corrupted state, keep whatever was loaded
            }
        }
    }

    /**
     * Both arrays are rebuilt from the whole maps on every call, so the cost grows with the number
     * of tracked peers.
     */
    private fun saveState() {
        // Save encounters
        val encountersArray = JSONArray()
        encounters.values.forEach { record ->
            val obj = JSONObject().apply {
                put("fp", record.fingerprint)
                put("last", record.lastExchangeTime)
                put("success", record.successfulExchanges)
                put("failed", record.failedExchanges)
                put("recv", record.totalMessagesReceived)
                put("sent", record.totalMessagesSent)
                put("blacklists", record.blacklistCount)
            }
            encountersArray.put(obj)
        }

        // Save blacklist
        val blacklistArray = JSONArray()
        blacklist.forEach { (fp, time) ->
            val obj = JSONObject().apply {
                put("fp", fp)
                put("time", time)
            }
            blacklistArray.put(obj)
        }

        prefs.edit().apply {
            putString(KEY_ENCOUNTERS, encountersArray.toString())
            putString(KEY_BLACKLIST, blacklistArray.toString())
            // apply() updates the in-memory preferences at once and writes to disk asynchronously,
            // without reporting failure.
            apply()
        }
    }
}
