package com.galvitor.chat.dtn

import com.galvitor.chat.data.entities.DtnMessage
import com.galvitor.chat.routing.RoutingProfile
import com.galvitor.chat.zone.ZoneHash

/**
 * Calculate and manage store-and-forward priorities
 *
 * Priority factors:
 * - Message priority (emergency > high > normal > low)
 * - Geographic relevance (destination zone)
 * - Time sensitivity (remaining TTL)
 * - Hops remaining (more hops left = higher score)
 * - Storage pressure (evict lowest priority first)
 */
class PriorityCalculator(
    private val profile: RoutingProfile
) {
    companion object {
        // Priority weights
        private const val WEIGHT_PRIORITY = 40f
        /**
         * The four weights sum to 100, so the weighted sum spans 0-100 before the carry
         * multiplier.
         */
        private const val WEIGHT_RELEVANCE = 30f
        private const val WEIGHT_FRESHNESS = 20f
        private const val WEIGHT_HOPS = 10f

        // Base priority scores
        private val PRIORITY_BASE_SCORES = mapOf(
            DtnMessage.PRIORITY_EMERGENCY to 100f,  // Emergency
            DtnMessage.PRIORITY_URGENT to 75f,   // High
            DtnMessage.PRIORITY_NORMAL to 50f,   // Normal
            DtnMessage.PRIORITY_LOW to 25f    // Low
        )

        // Time-on-carry penalty
        private const val CARRY_TIME_PENALTY_HOURS = 6f
        private const val MAX_CARRY_PENALTY = 0.5f
    }

    /**
     * Calculate priority score for a message
     * Higher score = higher priority (store longer, forward sooner)
     *
     * @param msg Message to score
     * @return Priority score (0-100)
     */
    fun calculate(msg: DtnMessage): Float {
        var score = 0f

        // 1. Base score from message priority (40% weight)
        val baseScore = PRIORITY_BASE_SCORES[msg.priority] ?: 50f
        // Unknown priority values score as normal (50). Priority 1 gives 75 / 100 * 40 = 30
        // points.
        score += baseScore / 100f * WEIGHT_PRIORITY

        // 2. Geographic relevance (30% weight)
        val relevance = calculateRelevance(msg)
        score += relevance * WEIGHT_RELEVANCE

        // 3. Time freshness - TTL remaining (20% weight)
        val freshness = calculateFreshness(msg)
        score += freshness * WEIGHT_FRESHNESS

        // 4. Hops remaining bonus (10% weight)
        val hopsPenalty = (msg.hopsRemaining / 10f).coerceIn(0f, 1f)
        score += hopsPenalty * WEIGHT_HOPS

        // 5. Time carried penalty
        val carryPenalty = calculateCarryPenalty(msg)
        // Scales the whole weighted sum by a factor between 1.0 and 0.5.
        score *= carryPenalty

        // 6. Emergency boost
        if (msg.priority == DtnMessage.PRIORITY_EMERGENCY) {
            // The floor is applied after the carry penalty, so a long carry never drops an
            // emergency message below 80.
            score = maxOf(score, 80f) // Emergency always high priority
        }

        // Also clamps any relevance value outside 0..1 coming from the profile.
        return score.coerceIn(0f, 100f)
    }

    /**
     * Calculate geographic relevance of the destination zone
     * according to the routing profile
     */
    private fun calculateRelevance(message: DtnMessage): Float {
        val destZone = ZoneHash(message.destMetro)
        return profile.isRelevant(destZone)
    }

    /**
     * Calculate freshness based on remaining TTL
     * Fresher messages (more time left) get higher scores
     */
    private fun calculateFreshness(message: DtnMessage): Float {
        val now = System.currentTimeMillis()
        val age = now - message.createdAt
        val totalTtl = message.expiresAt - message.createdAt

        // Guards against division by zero when expiresAt is not after createdAt.
        if (totalTtl <= 0) return 0f

        // Share of the TTL already used (0 = just created, 1 = expired)
        val ageRatio = age.toFloat() / totalTtl

        // A TTL of 10 h with 4 h elapsed gives 0.6. A createdAt in the future gives a negative
        // age, capped at 1.
        return (1f - ageRatio).coerceIn(0f, 1f)
    }

    /**
     * Calculate penalty for long carry time
     * Messages carried too long may be less useful
     */
    private fun calculateCarryPenalty(message: DtnMessage): Float {
        // Without a pickup time, carry time counts from receipt.
        val carryTime = message.pickedUpAt ?: message.receivedAt
        val now = System.currentTimeMillis()
        val hoursCarried = (now - carryTime) / (1000f * 60f * 60f)

        if (hoursCarried < CARRY_TIME_PENALTY_HOURS) {
            return 1.0f // No penalty
        }

        // Linear growth over the 24 hours after the threshold
        val excessHours = hoursCarried - CARRY_TIME_PENALTY_HOURS
        // After 18 h carried, the excess is 12 h, giving a penalty of 0.5 and a multiplier of
        // 0.75. At 30 h or more the multiplier stays at 0.5.
        val penalty = (excessHours / 24f).coerceIn(0f, 1f)

        // Reduce score by up to 50%
        return 1.0f - (MAX_CARRY_PENALTY * penalty)
    }

    /**
     * Compare two messages for priority
     * Returns negative if a has higher priority, positive if b has higher priority
     */
    fun compare(a: DtnMessage, b: DtnMessage): Int {
        // Both scores are recomputed, reading the clock, on every comparison.
        val scoreA = calculate(a)
        val scoreB = calculate(b)

        // Higher score = higher priority, so reverse comparison
        return scoreB.compareTo(scoreA)
    }

    /**
     * Sort messages by priority (highest first)
     */
    fun sortByPriority(messages: List<DtnMessage>): List<DtnMessage> {
        // Each score is taken once, so the clock moving during the sort cannot reorder it
        return messages.map { it to calculate(it) }.sortedByDescending { it.second }.map { it.first }
    }

    /**
     * Get eviction candidates (lowest priority messages)
     *
     * @param messages All messages in store
     * @param count Number of messages to evict
     * @return List of messages to evict
     */
    fun getEvictionCandidates(
        messages: List<DtnMessage>,
        count: Int
    ): List<DtnMessage> {
        // Never evict emergency messages
        val evictable = messages.filter { it.priority != DtnMessage.PRIORITY_EMERGENCY }

        // Returns fewer than count when too few non-emergency messages exist. A negative count
        // throws.
        return evictable
            .sortedBy { calculate(it) } // Lowest score first
            .take(count)
    }

    /**
     * Should a new message be accepted given current storage?
     *
     * @param msg Proposed new message
     * @param currentCount Current message count
     * @param currentStorage Current storage used in bytes
     * @return True if message should be accepted
     */
    fun shouldAccept(
        msg: DtnMessage,
        currentCount: Int,
        currentStorage: Long
    ): Boolean {
        // Always accept emergency messages
        if (msg.priority == DtnMessage.PRIORITY_EMERGENCY) {
            // Checked first, so emergency messages are accepted even when expired or out of hops.
            return true
        }

        // Always reject expired messages
        if (msg.isExpired()) {
            return false
        }

        // Always reject if hops depleted
        if (!msg.canForward()) {
            return false
        }

        // Check if we're at capacity
        val atCapacity = currentCount >= 9000 ||
                currentStorage >= 45L * 1024 * 1024 // 45 MB

        // Capacity is reached at 9000 messages or 45 MiB (47,185,920 bytes), whichever comes
        // first.
        if (!atCapacity) {
            return true // Room to spare
        }

        // At capacity - only accept if the overall score is high enough
        val newScore = calculate(msg)
        return newScore >= 50f // Only accept if >= 50% score
    }
}
