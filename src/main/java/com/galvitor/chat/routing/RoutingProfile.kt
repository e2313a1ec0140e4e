/*
 * Keeps visit statistics per zone, fed by a ZoneManager's zone flow, and scores how relevant a
 * destination zone is. The init block loads the saved stats, then collects currentZone. Each new
 * non-null zone goes to onZoneChange, which books time spent in the previous zone, a transition,
 * and a visit to all three levels of the new zone, then saves. reachableZones and isRelevant read
 * the same map under its lock. With a null ZoneManager nothing is collected, and only the loaded
 * stats are consulted.
 */
package com.galvitor.chat.routing

import android.content.Context
import com.galvitor.chat.zone.ZoneHash
import com.galvitor.chat.zone.ZoneHierarchy
import com.galvitor.chat.zone.ZoneManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Which zones this device is in and tends to go to: a ZoneStats per zone it has seen through
 * ZoneManager, kept in its own prefs. It ranks messages' destinations for carrying.
 */
class RoutingProfile(context: Context, private val zoneManager: ZoneManager?) {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val converters = ZoneStatsConverters()
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    /**
     * Keyed by zone hash string. After construction, every read and write locks on this map.
     */
    private val stats = mutableMapOf<String, ZoneStats>()
    /**
     * Last Entered event, not persisted. After a restart, the first zone seen records a visit but
     * no time spent and no transition.
     */
    private var entered: ZoneChangeEvent.Entered? = null

    /**
     * Null without a manager or before its first location fix.
     */
    val currentZone: ZoneHierarchy? get() = zoneManager?.currentZone?.value

    /** The current zone's three levels, then the neighborhoods usually visited next. */
    val reachableZones: List<ZoneHash>
        get() {
            val zone = currentZone ?: return emptyList()
            val predicted = synchronized(stats) { stats[zone.neighborhood.value]?.getPredictedNextZones() } ?: emptyList()
            // distinct drops a predicted neighborhood that repeats one of the current levels and
            // keeps it at its first position.
            return (listOf(zone.metro, zone.district, zone.neighborhood) + predicted.map { ZoneHash(it.first) }).distinct()
        }

    init {
        load()
        zoneManager?.let { manager ->
            // Unconfined: each change is handled where it is set, so none is conflated away
            scope.launch(Dispatchers.Unconfined) {
                // The null check skips the flow's initial null, and comparing with entered skips a
                // repeat of the zone already entered.
                manager.currentZone.collect { zone -> if (zone != null && zone != entered?.zone) onZoneChange(zone) }
            }
        }
    }

    /** 0..1: the current zone's levels rank highest, then zones by their visit history. */
    fun isRelevant(zone: ZoneHash): Float {
        currentZone?.let {
            when (zone) {
                it.neighborhood -> return 1f
                it.district -> return 0.9f
                it.metro -> return 0.8f
                else -> {}
            }
        }
        // Zones outside the current hierarchy fall back to the stored score, and a zone never seen
        // scores 0.
        return synchronized(stats) { stats[zone.value]?.getRelevanceScore() } ?: 0f
    }

    private fun onZoneChange(zone: ZoneHierarchy) {
        val now = System.currentTimeMillis()
        // Built before any state changes, so Exited uses the old entry. Minutes truncate: 150 000
        // ms in a zone books 2. The first change has no entry and yields only Entered.
        val events = listOfNotNull(
            entered?.let { ZoneChangeEvent.Exited(it.zone, now, ((now - it.time) / 60_000).toInt()) },
            ZoneChangeEvent.Entered(zone, now)
        )
        synchronized(stats) {
            events.forEach { event ->
                when (event) {
                    is ZoneChangeEvent.Exited -> {
                        levels(event.zone).forEach { (hash, level) -> statsFor(hash, level).recordTimeSpent(event.durationMinutes) }
                        // The transition is counted on the neighborhood that was left, keyed by
                        // the neighborhood entered.
                        statsFor(event.zone.neighborhood.value, ZoneLevel.NEIGHBORHOOD).recordTransition(zone.neighborhood.value)
                    }
                    is ZoneChangeEvent.Entered -> {
                        levels(event.zone).forEach { (hash, level) -> statsFor(hash, level).recordVisit() }
                        entered = event
                    }
                }
            }
            // Saved while still holding the lock, so the map cannot change during iteration.
            save()
        }
    }

    private fun levels(zone: ZoneHierarchy) = listOf(
        zone.metro.value to ZoneLevel.METRO,
        zone.district.value to ZoneLevel.DISTRICT,
        zone.neighborhood.value to ZoneLevel.NEIGHBORHOOD
    )

    /**
     * Creates the entry on first use; callers must hold the stats lock.
     */
    private fun statsFor(hash: String, level: ZoneLevel) = stats.getOrPut(hash) { ZoneStats.create(hash, level) }

    private fun save() {
        val array = JSONArray()
        stats.values.forEach {
            array.put(JSONObject().apply {
                put("hash", it.zoneHash)
                put("level", converters.fromZoneLevel(it.zoneLevel))
                put("visits", it.visitCount)
                put("minutes", it.totalTimeMinutes)
                put("last", it.lastVisit)
                put("first", it.firstVisit)
                put("hours", it.usualHoursEncoded)
                put("days", it.usualDaysEncoded)
                put("transitions", it.transitionCountsEncoded)
            })
        }
        // apply writes asynchronously. The field names here must match those read in load.
        prefs.edit().putString(KEY_STATS, array.toString()).apply()
    }

    private fun load() {
        // With no stored string the map stays empty; a malformed string throws out of init.
        val array = JSONArray(prefs.getString(KEY_STATS, null) ?: return)
        for (i in 0 until array.length()) {
            val o = array.getJSONObject(i)
            stats[o.getString("hash")] = ZoneStats(
                zoneHash = o.getString("hash"),
                zoneLevel = converters.toZoneLevel(o.getString("level")),
                visitCount = o.getInt("visits"),
                totalTimeMinutes = o.getInt("minutes"),
                lastVisit = o.getLong("last"),
                firstVisit = o.getLong("first"),
                usualHoursEncoded = o.getString("hours"),
                usualDaysEncoded = o.getString("days"),
                transitionCountsEncoded = o.getString("transitions")
            )
        }
    }

    fun shutdown() {
        scope.cancel()
    }

    companion object {
        private const val PREFS_NAME = "routing_profile"
        private const val KEY_STATS = "zone_stats"
    }
}
