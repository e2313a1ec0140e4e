package com.galvitor.chat.routing

import java.time.DayOfWeek

/**
 * Per-zone usage statistics.
 */
data class ZoneStats(
    val zoneHash: String,
    
    val zoneLevel: ZoneLevel = ZoneLevel.NEIGHBORHOOD,
    
    var visitCount: Int = 0,
    
    // Time spent in zone (accumulated minutes)
    var totalTimeMinutes: Int = 0,
    
    var lastVisit: Long = 0L,
    var firstVisit: Long = System.currentTimeMillis(),
    
    // Hours of day visited in this zone (stored as comma-separated, 0-23)
    var usualHoursEncoded: String = "",
    
    // Days of week visited (comma-separated, 0=Mon, 6=Sun)
    var usualDaysEncoded: String = "",
    
    // Transitions from this zone (serialized "toZoneHash:count;toZoneHash:count")
    var transitionCountsEncoded: String = ""
) {
    // Parsed fields, built from the encoded strings on construction
    val usualHours: MutableSet<Int> = usualHoursEncoded
        .split(",")
        .filter { it.isNotEmpty() }
        .mapNotNull { it.toIntOrNull() }
        .toMutableSet()
    
    /**
     * Index 0 maps to MONDAY, matching the ordinals written back by syncEncodedFields. Numbers
     * outside 0-6 are dropped.
     */
    val usualDays: MutableSet<DayOfWeek> = usualDaysEncoded
        .split(",")
        .filter { it.isNotEmpty() }
        .mapNotNull { it.toIntOrNull()?.let { DayOfWeek.values().getOrNull(it) } }
        .toMutableSet()
    
    val transitionCounts: MutableMap<String, Int> = transitionCountsEncoded
        .split(";")
        .filter { it.contains(":") }
        .associate {
            val parts = it.split(":")
            // Entries without a colon are skipped, and a missing or non-numeric count becomes 0.
            // With a repeated key, the last entry wins.
            parts[0] to (parts.getOrNull(1)?.toIntOrNull() ?: 0)
        }
        .toMutableMap()
    
    /**
     * Check if this looks like a home zone based on access patterns.
     * Pragmatic rule: visits in every early morning hour (0-6) and at 23, with at least 7 visits
     */
    fun isHome(): Boolean {
        val homeHours = listOf(0, 1, 2, 3, 4, 5, 6, 23)
        return usualHours.containsAll(homeHours) && visitCount >= 7
    }
    
    /**
     * Check if this looks like a work zone based on access patterns.
     * Pragmatic rule: work hours + all weekdays, with at least 5 visits
     */
    fun isWork(): Boolean {
        val workHours = listOf(9, 10, 11, 14, 15, 16) // Subset of work hours
        val weekdays = listOf(
            DayOfWeek.MONDAY, DayOfWeek.TUESDAY, DayOfWeek.WEDNESDAY,
            DayOfWeek.THURSDAY, DayOfWeek.FRIDAY
        )
        return usualHours.containsAll(workHours) && usualDays.containsAll(weekdays) && visitCount >= 5
    }
    
    /**
     * Calculate average visit duration in minutes.
     */
    fun getAverageVisitDurationMinutes(): Int {
        // Integer division rounds down: 100 minutes over 3 visits gives 33.
        return if (visitCount > 0) totalTimeMinutes / visitCount else 0
    }
    
    /**
     * Get days since last visit.
     */
    fun getDaysSinceLastVisit(): Int {
        // Whole days, rounded down. If lastVisit is still 0, this counts days since the epoch, so
        // the zone reads as expired and gets no recency credit.
        return ((System.currentTimeMillis() - lastVisit) / (1000L * 60 * 60 * 24)).toInt()
    }
    
    /**
     * Get zone relevance score (0.0-1.0) based on recency and frequency.
     * Higher score = more relevant to user.
     */
    fun getRelevanceScore(): Float {
        val daysSinceLastVisit = getDaysSinceLastVisit()
        
        // Frequency score: normalize visit count (0-100 visits = 0.0-0.5)
        val frequencyScore = (visitCount.coerceAtMost(100) / 100f) * 0.5f
        
        // Recency score: decay based on days since last visit (0-30 days = 1.0-0.0)
        val recencyScore = (1f - (daysSinceLastVisit.coerceAtMost(30) / 30f)) * 0.3f
        
        // Pattern score: home/work zones matter more
        val patternScore = when {
            // Home is checked first, so a zone that also fits the work rule scores 0.2.
            isHome() -> 0.2f
            isWork() -> 0.15f
            else -> 0f
        }
        
        // The parts add up to at most 0.5 + 0.3 + 0.2 = 1.0. Example: 50 visits, 15 days ago, no
        // pattern gives 0.25 + 0.15 = 0.4.
        return (frequencyScore + recencyScore + patternScore).coerceIn(0f, 1f)
    }
    
    /**
     * Check if zone is stale (not visited in more than 30 days).
     */
    fun isExpired(): Boolean {
        return getDaysSinceLastVisit() > 30
    }
    
    /**
     * Record a visit to this zone.
     */
    fun recordVisit() {
        visitCount++
        lastVisit = System.currentTimeMillis()
        
        // Record hour and day patterns
        val now = java.time.LocalTime.now().hour
        // Uses the system default time zone. Sets ignore repeats, so only distinct hours and days
        // are kept.
        usualHours.add(now)
        
        val day = java.time.LocalDate.now().dayOfWeek
        usualDays.add(day)
        
        // Sync back to encoded fields
        syncEncodedFields()
    }
    
    /**
     * Record time spent in zone.
     */
    fun recordTimeSpent(minutes: Int) {
        // No encoded field exists for time, so no sync happens here.
        totalTimeMinutes += minutes
    }
    
    /**
     * Record transition from this zone to another zone.
     */
    fun recordTransition(toZone: String) {
        transitionCounts[toZone] = (transitionCounts[toZone] ?: 0) + 1
        // Without this, the count is lost when only the encoded string is stored.
        syncEncodedFields()
    }
    
    /**
     * Get the most likely next zones to visit from this zone.
     * Returns pairs of (zoneHash, probability) sorted by probability.
     */
    fun getPredictedNextZones(limit: Int = 5): List<Pair<String, Float>> {
        val totalTransitions = transitionCounts.values.sum().toFloat()
        // Probabilities are shares of all transitions, so after take(limit) they may sum below 1.
        if (totalTransitions == 0f) return emptyList()
        
        return transitionCounts.entries
            .sortedByDescending { it.value }
            .take(limit)
            .map { (hash, count) ->
                hash to (count / totalTransitions)
            }
    }
    
    /**
     * Sync internal sets back to encoded string fields.
     */
    fun syncEncodedFields() {
        usualHoursEncoded = usualHours.joinToString(",")
        usualDaysEncoded = usualDays.map { it.ordinal }.joinToString(",")
        transitionCountsEncoded = transitionCounts.entries
            .joinToString(";") { "${it.key}:${it.value}" }
    }
    
    companion object {
        /**
         * Create a new ZoneStats instance for a zone hash.
         */
        fun create(zoneHash: String, level: ZoneLevel = ZoneLevel.NEIGHBORHOOD): ZoneStats {
            return ZoneStats(
                zoneHash = zoneHash,
                zoneLevel = level,
                firstVisit = System.currentTimeMillis()
            )
        }
    }
}
