package com.galvitor.chat.dtn

import com.galvitor.chat.zone.ZoneHash
import com.galvitor.chat.zone.ZoneHierarchy
import java.util.UUID
import org.json.JSONObject

/**
 * A meeting point for disconnected parties
 * Zone-tied location where couriers can collect/deliver messages
 *
 * @param id Unique identifier
 * @param name Human-readable name ("Café Central", "Park Entrance")
 * @param description Optional description
 * @param zone ZoneHierarchy linking to zone system
 * @param schedule Optional recurring schedule ("Daily 18:00-20:00")
 * @param addedBy Fingerprint of user who added this point
 * @param addedAt When this point was added (timestamp)
 * @param expiresAt Optional expiration (null = permanent)
 * @param isVerified Whether this point has been verified
 * @param visitCount How many times couriers visited
 * @param lastVisitedAt Last visit timestamp
 */
data class RendezvousPoint(
    val id: String,
    val name: String,
    val description: String?,
    val zone: ZoneHierarchy,
    val schedule: String?,
    val addedBy: String,  // Creator fingerprint
    val addedAt: Long,
    val expiresAt: Long?,
    val isVerified: Boolean = false,
    val visitCount: Int = 0, // Times couriers visited
    val lastVisitedAt: Long? = null // Last visit timestamp
) {
    // Convenience: get metro zone for routing
    val metroZone: ZoneHash get() = zone.metro

    /**
     * Check if this point is currently active
     */
    val isActive: Boolean get() {
        // With a set expiry, the point becomes inactive at exactly that millisecond.
        return expiresAt == null || System.currentTimeMillis() < expiresAt
    }

    /**
     * Serialize to JSON
     */
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("id", id)
            put("name", name)
            // Null optional fields are left out rather than written as JSON null; fromJson checks
            // for their presence.
            description?.let { put("description", it) }
            // The block level is never written, so a round trip through JSON always yields a null
            // block.
            put("metro", zone.metro.value)
            put("district", zone.district.value)
            put("neighborhood", zone.neighborhood.value)
            schedule?.let { put("schedule", it) }
            put("addedBy", addedBy)
            put("addedAt", addedAt)
            expiresAt?.let { put("expiresAt", it) }
            put("isVerified", isVerified)
            put("visitCount", visitCount)
            lastVisitedAt?.let { put("lastVisitedAt", it) }
        }
    }

    companion object {
        /**
         * Deserialize from JSON
         */
        fun fromJson(json: JSONObject): RendezvousPoint {
            // getString and getLong throw JSONException when a required key is missing.
            return RendezvousPoint(
                id = json.getString("id"),
                name = json.getString("name"),
                description = json.optString("description", null),
                zone = ZoneHierarchy(
                    metro = ZoneHash(json.getString("metro")),
                    district = ZoneHash(json.getString("district")),
                    neighborhood = ZoneHash(json.getString("neighborhood"))
                ),
                schedule = json.optString("schedule", null),
                addedBy = json.getString("addedBy"),
                addedAt = json.getLong("addedAt"),
                expiresAt = if (json.has("expiresAt")) json.getLong("expiresAt") else null,
                isVerified = json.optBoolean("isVerified", false),
                visitCount = json.optInt("visitCount", 0),
                lastVisitedAt = if (json.has("lastVisitedAt")) json.getLong("lastVisitedAt") else null
            )
        }

        /**
         * Create a new rendezvous point
         */
        fun create(
            name: String,
            description: String?,
            zone: ZoneHierarchy,
            schedule: String?,
            creatorFingerprint: String,
            expiresInDays: Int? = null
        ): RendezvousPoint {
            // A random UUID keeps ids from colliding across devices without coordination.
            val id = UUID.randomUUID().toString()
            val now = System.currentTimeMillis()
            val expiresAt = expiresInDays?.let {
                // Seven days gives 604,800,000 ms. A negative day count produces a point that is
                // already inactive.
                System.currentTimeMillis() + it * 24 * 60 * 60 * 1000L
            }

            // New points always start unverified, with no visits recorded.
            return RendezvousPoint(
                id = id,
                name = name,
                description = description,
                zone = zone,
                schedule = schedule,
                addedBy = creatorFingerprint,
                addedAt = now,
                expiresAt = expiresAt,
                isVerified = false,
                visitCount = 0,
                lastVisitedAt = null
            )
        }
    }
}
