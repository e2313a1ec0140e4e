package com.galvitor.chat.dtn

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.galvitor.chat.zone.ZoneHierarchy
import org.json.JSONArray
import org.json.JSONObject

/**
 * Store for rendezvous points.
 *
 * Persists rendezvous points to SharedPreferences.
 */
class RendezvousPointStore(context: Context) {
    companion object {
        private const val TAG = "RendezvousPointStore"
        private const val PREFS_NAME = "rendezvous_points"
        private const val KEY_POINTS = "points"
        private const val MAX_POINTS = 100  // Maximum points to store
    }

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // In-memory cache
    private val points = mutableMapOf<String, RendezvousPoint>()

    init {
        loadPoints()
    }

    /**
     * Get all active rendezvous points, most visited first.
     */
    fun getAll(): List<RendezvousPoint> {
        return points.values.filter { it.isActive }.sortedByDescending { it.visitCount }
    }

    /**
     * Get active rendezvous points in the same metro as a zone.
     */
    fun getNearby(zone: ZoneHierarchy): List<RendezvousPoint> {
        return points.values
            .filter { it.isActive }
            .filter { it.zone.metro == zone.metro }
            .sortedByDescending { it.visitCount }
    }

    /**
     * Get an active rendezvous point by ID.
     */
    fun getById(id: String): RendezvousPoint? {
        // Inactive points stay stored but are reported as null.
        return points[id]?.takeIf { it.isActive }
    }

    /**
     * Add a rendezvous point.
     */
    fun add(point: RendezvousPoint): Boolean {
        // Check limits
        if (points.size >= MAX_POINTS) {
            // Remove expired and least visited points
            pruneOldPoints()
        }

        if (points.size >= MAX_POINTS) {
            Log.w(TAG, "Max rendezvous points reached")
            return false
        }

        points[point.id] = point
        savePoints()
        return true
    }

    /**
     * Update a rendezvous point.
     */
    fun update(point: RendezvousPoint) {
        // Unlike add, this does not check MAX_POINTS.
        points[point.id] = point
        savePoints()
    }

    /**
     * Remove a rendezvous point.
     */
    fun remove(id: String) {
        points.remove(id)
        savePoints()
    }

    /**
     * Increment visit count and update last visit time.
     */
    fun recordVisit(id: String) {
        // Unknown ids are ignored and nothing is saved.
        points[id]?.let { point ->
            points[id] = point.copy(
                visitCount = point.visitCount + 1,
                lastVisitedAt = System.currentTimeMillis()
            )
            savePoints()
        }
    }

    /**
     * Import a point from JSON.
     * Returns true if the point was added or already known.
     */
    fun importPoint(json: JSONObject): Boolean {
        return try {
            val point = RendezvousPoint.fromJson(json)

            // Check if already exists
            if (points.containsKey(point.id)) {
                // Update if the imported version has higher visit count
                val existing = points[point.id]!!
                if (point.visitCount > existing.visitCount) {
                    // Only visitCount is taken from the import; all other fields keep their local
                    // values.
                    points[point.id] = existing.copy(visitCount = point.visitCount)
                    savePoints()
                }
                // Known ids report true even when nothing changed.
                true
            } else {
                // New ids go through add, so the import fails once the limit cannot be freed.
                add(point)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to import rendezvous point", e)
            false
        }
    }

    /**
     * Export all active points to JSON array.
     */
    fun exportAll(): JSONArray {
        val array = JSONArray()
        points.values.filter { it.isActive }.forEach { point ->
            array.put(point.toJson())
        }
        return array
    }

    /**
     * Clear all points.
     */
    fun clear() {
        points.clear()
        savePoints()
    }

    private fun pruneOldPoints() {
        // Remove expired points
        val expired = points.filter { !it.value.isActive }.keys
        expired.forEach { points.remove(it) }

        // If still too many, remove least visited
        if (points.size >= MAX_POINTS) {
            // Runs only when the map is full. After inactive points go, this drops the size -
            // MAX_POINTS + 10 least-visited points, so 100 entries shrink to 90.
            val toRemove = points.values
                .sortedBy { it.visitCount }
                .take(points.size - MAX_POINTS + 10)  // Remove 10 extra
            toRemove.forEach { points.remove(it.id) }
        }
    }

    private fun loadPoints() {
        // With no saved data, the cache stays empty. A parse error keeps the points read before
        // the failing entry.
        val json = prefs.getString(KEY_POINTS, null) ?: return

        try {
            val arr = JSONArray(json)
            for (i in 0 until arr.length()) {
                val point = RendezvousPoint.fromJson(arr.getJSONObject(i))
                // Inactive points are dropped on load, so the next save also removes them from
                // storage.
                if (point.isActive) {
                    points[point.id] = point
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load rendezvous points", e)
        }
    }

    private fun savePoints() {
        val arr = JSONArray()
        // Writes every cached point, inactive ones included, unlike exportAll. The whole list is
        // rewritten on each change.
        points.values.forEach { arr.put(it.toJson()) }
        prefs.edit().putString(KEY_POINTS, arr.toString()).apply()
    }
}
