package com.galvitor.chat.routing

// Converts ZoneLevel to and from its enum name
class ZoneStatsConverters {
    fun fromZoneLevel(level: ZoneLevel): String = level.name
    /**
     * Throws IllegalArgumentException for a name that matches no ZoneLevel constant.
     */
    fun toZoneLevel(name: String): ZoneLevel = ZoneLevel.valueOf(name)
}
