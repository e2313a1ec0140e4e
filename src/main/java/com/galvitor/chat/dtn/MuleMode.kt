package com.galvitor.chat.dtn

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import com.galvitor.chat.data.entities.DtnMessage
import com.galvitor.chat.routing.RoutingProfile
import com.galvitor.chat.zone.ZoneHash

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.json.JSONArray
import org.json.JSONObject

/**
 * Mule Mode: application-layer message carrying across the mesh.
 *
 * The user declares intended destination zones, and the device queries the
 * PersistentMessageStore for messages destined to those zones so they can be
 * carried. Run and lifetime statistics are kept and persisted in shared preferences.
 */
class MuleMode(
    context: Context,
    private val messageStore: PersistentMessageStore,
    private val profile: RoutingProfile
) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // ── State ───────────────────────────────────────────────

    private val _isActive = MutableStateFlow(false)
    val isActive: StateFlow<Boolean> = _isActive.asStateFlow()

    private val _destinationZones = MutableStateFlow<List<ZoneHash>>(emptyList())
    val destinationZones: StateFlow<List<ZoneHash>> = _destinationZones.asStateFlow()

    private val _loadedMessageCount = MutableStateFlow(0)
    val loadedMessageCount: StateFlow<Int> = _loadedMessageCount.asStateFlow()

    private val _loadingProgress = MutableStateFlow<LoadingProgress?>(null)
    val loadingProgress: StateFlow<LoadingProgress?> = _loadingProgress.asStateFlow()

    // Current mule run statistics
    private val _currentRunStats = MutableStateFlow(MuleRunStats())
    val currentRunStats: StateFlow<MuleRunStats> = _currentRunStats.asStateFlow()

    // Lifetime statistics
    private val _lifetimeStats = MutableStateFlow(MuleLifetimeStats())
    val lifetimeStats: StateFlow<MuleLifetimeStats> = _lifetimeStats.asStateFlow()

    private var runStartTime: Long = 0L

    companion object {
        private const val TAG = "MuleMode"
        private const val PREFS_NAME = "mule_mode"

        // Keys
        private const val KEY_ACTIVE = "is_active"
        private const val KEY_DESTINATIONS = "destinations"
        private const val KEY_START_TIME = "start_time"
        private const val KEY_STATISTICS = "statistics"

        /** Maximum number of destination zones user can select */
        const val MAX_DESTINATION_ZONES = 10

        /** Maximum number of messages to load for mule run (memory safety) */
        const val MAX_MULE_MESSAGES = 5000
    }

    init {
        loadState()
    }

    // ── Mule Run Control ────────────────────────────────────────

    /**
     * Start a new mule run with specified destination zones.
     * Loads messages from persistent storage for delivery.
     *
     * @param destinations Zone hashes where user wants to deliver messages
     */
    suspend fun startMuleRun(destinations: List<ZoneHash>) {
        // An empty list leaves all state untouched, including any run already active.
        if (destinations.isEmpty()) {
            Log.w(TAG, "Cannot start mule run with no destinations")
            return
        }

        if (destinations.size > MAX_DESTINATION_ZONES) {
            Log.w(TAG, "Too many destinations, limiting to $MAX_DESTINATION_ZONES")
        }

        // take() keeps the first MAX_DESTINATION_ZONES entries in caller order and drops the rest,
        // so 14 destinations become the first 10. The warning above is only logged and does not
        // reject the call.
        val limitedDestinations = destinations.take(MAX_DESTINATION_ZONES)
        Log.d(TAG, "Starting mule run for ${limitedDestinations.size} zones")

        _destinationZones.value = limitedDestinations
        _isActive.value = true
        runStartTime = System.currentTimeMillis()
        _currentRunStats.value = MuleRunStats(
            startTime = runStartTime,
            destinationZones = limitedDestinations.map { it.value }
        )

        // State is persisted before messages are queried, so the active flag, destinations and
        // start time survive even if loading below throws or the process stops mid-load.
        saveState()

        // Load messages from persistent storage
        loadMessagesForDestinations(limitedDestinations)
    }

    /**
     * End the current mule run.
     * Clears the run state and finalizes statistics.
     */
    suspend fun endMuleRun() {
        // Ending when no run is active does nothing, so lifetime totals are never counted twice
        // for the same run.
        if (!_isActive.value) {
            return
        }

        Log.d(TAG, "Ending mule run")

        // Finalize statistics
        val runStats = _currentRunStats.value
        // Lifetime totals are folded in while the run is still marked active. The run stats value
        // itself is left as is until the next start replaces it.
        updateLifetimeStats(runStats)

        // Clear state
        _isActive.value = false
        _destinationZones.value = emptyList()
        _loadedMessageCount.value = 0
        runStartTime = 0L

        saveState()
    }

    /**
     * Get messages loaded for the current mule run.
     * Only returns messages for destination zones.
     *
     * @return List of DTN messages for carrying
     */
    suspend fun getLoadedMessages(): List<DtnMessage> {
        val destinations = _destinationZones.value
        if (destinations.isEmpty()) {
            return emptyList()
        }

        return messageStore.getMessagesForZones(destinations)
    }

    /**
     * Check if a zone hash matches any of the mule destinations.
     * A zone matches when it starts with the first two characters of a destination.
     *
     * @param zone The destination zone to check
     * @return true if this zone is a mule destination
     */
    fun isCarryingForZone(zone: ZoneHash): Boolean {
        // A zone counts as carried when its value begins with the first two characters of any
        // destination. A destination "ab12" therefore also matches "ab99", a destination shorter
        // than two characters is used whole, and an empty destination list matches nothing.
        return _destinationZones.value.any { zone.value.startsWith(it.value.take(2)) }
    }

    /**
     * Get the extended set of reachable zones including mule destinations.
     * This expands the routing profile's reachable zones when in mule mode.
     */
    fun getExtendedReachableZones(): List<ZoneHash> {
        val baseZones = profile.reachableZones
        val muleZones = _destinationZones.value

        // Routing profile zones come first. A mule destination whose value equals a base zone is
        // kept once, in its base position.
        return (baseZones + muleZones).distinctBy { it.value }
    }

    /**
     * Record message delivery for statistics.
     *
     * @param messageId The delivered message ID
     * @param zoneHash The zone where it was delivered
     */
    fun recordDelivery(messageId: String, zoneHash: String) {
        // Deliveries outside an active run are ignored and never reach lifetime totals.
        if (!_isActive.value) {
            return
        }

        val stats = _currentRunStats.value
        _currentRunStats.value = stats.copy(
            messagesDelivered = stats.messagesDelivered + 1,
            zonesDeliveredTo = (stats.zonesDeliveredTo + zoneHash).distinct()
        )
    }

    /**
     * Record message received for carrying.
     */
    fun recordMessageReceived() {
        if (!_isActive.value) {
            return
        }

        val stats = _currentRunStats.value
        _currentRunStats.value = stats.copy(
            messagesReceived = stats.messagesReceived + 1
        )
    }

    // ── Queries ─────────────────────────────────────────────────

    /**
     * Estimate how many messages are available for a destination zone
     * by querying persistent storage.
     *
     * @param zone The destination zone hash
     * @return Number of available messages
     */
    suspend fun estimateAvailableMessages(zone: ZoneHash): Int {
        return messageStore.getMessagesForZones(listOf(zone)).size
    }

    /**
     * Get list of zones with pending messages in storage.
     *
     * @return List of zones with message counts
     */
    suspend fun getZonesWithPendingMessages(): List<ZonePendingInfo> {
        val stats = messageStore.getStatistics()
        // isInDestinations uses exact value equality, unlike the two-character prefix match in
        // isCarryingForZone.
        return stats.topMetros.map { metro ->
            ZonePendingInfo(
                zoneHash = ZoneHash(metro.destMetro),
                messageCount = metro.count,
                isSelected = _destinationZones.value.any { it.value == metro.destMetro }
            )
        }
    }

    // ── Private Helpers ─────────────────────────────────────────

    private suspend fun loadMessagesForDestinations(destinations: List<ZoneHash>) {
        _loadingProgress.value = LoadingProgress(LoadingPhase.QUERYING, 0, 0)

        try {
            val messages = messageStore.getMessagesForZones(destinations)
            _loadingProgress.value = LoadingProgress(
                phase = LoadingPhase.LOADING,
                current = 0,
                total = messages.size
            )

            // Cap the carried count at the memory budget
            _loadedMessageCount.value = messages.size.coerceAtMost(MAX_MULE_MESSAGES)

            _loadingProgress.value = LoadingProgress(
                phase = LoadingPhase.COMPLETE,
                current = _loadedMessageCount.value,
                total = _loadedMessageCount.value
            )

            Log.d(TAG, "Loaded ${_loadedMessageCount.value} messages for mule run")

        } catch (e: Exception) {
            Log.e(TAG, "Failed to load messages for mule run", e)
            _loadingProgress.value = LoadingProgress(
                phase = LoadingPhase.ERROR,
                current = 0,
                total = 0,
                error = e.message
            )
        }
    }

    private fun updateLifetimeStats(runStats: MuleRunStats) {
        val current = _lifetimeStats.value
        // A run with no recorded start time (0) adds no minutes. Duration is truncated to whole
        // minutes, so a 119-second run adds 1.
        val runDurationMs = if (runStats.startTime > 0) {
            System.currentTimeMillis() - runStats.startTime
        } else {
            0L
        }

        // Every ended run adds to totalRuns, even one that delivered nothing. totalZonesCovered is
        // the size of the deduplicated union, so prior ["a","b"] plus run ["b","c"] gives 3.
        _lifetimeStats.value = current.copy(
            totalRuns = current.totalRuns + 1,
            totalMessagesDelivered = current.totalMessagesDelivered + runStats.messagesDelivered,
            totalMessagesReceived = current.totalMessagesReceived + runStats.messagesReceived,
            totalZonesCovered = (current.uniqueZonesCovered + runStats.zonesDeliveredTo).distinct().size,
            uniqueZonesCovered = (current.uniqueZonesCovered + runStats.zonesDeliveredTo).distinct(),
            totalRunTimeMinutes = current.totalRunTimeMinutes + (runDurationMs / 60000).toInt()
        )

        saveLifetimeStats()
    }

    private fun loadState() {
        _isActive.value = prefs.getBoolean(KEY_ACTIVE, false)
        runStartTime = prefs.getLong(KEY_START_TIME, 0)

        // Load destinations
        val destinationsJson = prefs.getString(KEY_DESTINATIONS, null)
        if (destinationsJson != null) {
            try {
                val jsonArray = JSONArray(destinationsJson)
                val zones = (0 until jsonArray.length()).map {
                    ZoneHash(jsonArray.getString(it))
                }
                // If the stored JSON is malformed, the error is logged and the list stays empty,
                // so an active run can be restored with no destinations.
                _destinationZones.value = zones
            } catch (e: Exception) {
                Log.e(TAG, "Failed to load destinations", e)
            }
        }

        // Load statistics
        val statsJson = prefs.getString(KEY_STATISTICS, null)
        if (statsJson != null) {
            try {
                val json = JSONObject(statsJson)
                // Counters missing from the stored JSON default to 0.
                _lifetimeStats.value = MuleLifetimeStats(
                    totalRuns = json.optInt("runs", 0),
                    totalMessagesDelivered = json.optInt("delivered", 0),
                    totalMessagesReceived = json.optInt("received", 0),
                    totalZonesCovered = json.optInt("zones", 0),
                    uniqueZonesCovered = json.optJSONArray("uniqueZones")?.let { a -> List(a.length()) { a.getString(it) } }
                        ?: emptyList(),
                    totalRunTimeMinutes = json.optInt("runtime", 0)
                )
            } catch (e: Exception) {
                Log.e(TAG, "Failed to load statistics", e)
            }
        }

        // Restore current run stats if active
        if (_isActive.value && runStartTime > 0) {
            _currentRunStats.value = MuleRunStats(
                startTime = runStartTime,
                destinationZones = _destinationZones.value.map { it.value }
            )
        }
    }

    private fun saveState() {
        prefs.edit().apply {
            putBoolean(KEY_ACTIVE, _isActive.value)
            putLong(KEY_START_TIME, runStartTime)
            // Destinations are stored as a JSON array of their string values, the shape loadState
            // parses back.
            putString(KEY_DESTINATIONS, JSONArray(_destinationZones.value.map { it.value }).toString())
            apply()
        }
    }

    /**
     * These short keys must match the names read in loadState. Renaming one on either side resets
     * that counter to 0 on the next load.
     */
    private fun saveLifetimeStats() {
        val stats = _lifetimeStats.value
        val json = JSONObject().apply {
            put("runs", stats.totalRuns)
            put("delivered", stats.totalMessagesDelivered)
            put("received", stats.totalMessagesReceived)
            put("zones", stats.totalZonesCovered)
            put("uniqueZones", JSONArray(stats.uniqueZonesCovered))
            put("runtime", stats.totalRunTimeMinutes)
        }

        prefs.edit().apply {
            putString(KEY_STATISTICS, json.toString())
            apply()
        }
    }

    /**
     * Clean shutdown of resources.
     */
    fun shutdown() {
        scope.cancel()
    }
}
