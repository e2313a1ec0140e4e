package com.galvitor.chat.dtn

import com.galvitor.chat.routing.RoutingProfile
import com.galvitor.chat.zone.ZoneHash

/**
 * Manifest filter for exchange optimization.
 * 
 * Determines which messages to exchange with each peer based on:
 * - Routing profile relevance
 * - Message priority
 * - Size constraints
 * - Zone overlap
 */
class ManifestFilter(
    private val profile: RoutingProfile,
    private val messageStore: MessageStore
) {
    companion object {
        // Maximum bytes to exchange per session (5MB)
        private const val MAX_BYTES_PER_EXCHANGE = 5_000_000
        
        // Maximum messages per exchange
        private const val MAX_MESSAGES_PER_EXCHANGE = 50
        
        // Minimum relevance score to accept a message
        private const val MIN_RELEVANCE_THRESHOLD = 0.1f
    }

    /** An active mule run also takes what goes to its destinations. */
    internal var muleMode: MuleMode? = null
    
    /**
     * Build manifest to send to a peer.
     * 
     * Filters messages based on peer's reachable zones.
     */
    suspend fun filterForPeer(
        peerZones: List<ZoneHash>
    ): List<MessageManifestEntry> {
        // Duplicate peer zones collapse into one entry.
        val peerZoneHashes = peerZones.map { it.value }.toSet()
        
        // Get all our messages
        val ourMessages = messageStore.getAllMessages()
        
        // Filter to messages destined for peer's zones
        return ourMessages
            .asSequence()
            .filter { msg ->
                // Message is relevant if peer can reach destination
                peerZoneHashes.any { peerZone ->
                    // Match on the first 2 chars or exact metro
                    peerZone.take(2) == msg.destMetro.value.take(2) ||
                    peerZone == msg.destMetro.value
                }
            }
            .filter { msg ->
                // Only send messages with remaining TTL and hops
                msg.expiresAt > System.currentTimeMillis() &&
                msg.hopsRemaining > 0
            }
            .sortedWith(
                // Priority first, then by calculated score
                compareBy<StoredMessage> { it.priority.ordinal }
                    .thenByDescending { messageStore.calculatePriority(it) }
            )
            .take(100)
            .map { MessageManifestEntry.fromStoredMessage(it) }
            .toList()
    }
    
    /**
     * Select which messages to accept from peer's manifest.
     * 
     * @return List of message IDs we should request
     */
    suspend fun selectFromPeer(
        peerManifest: List<MessageManifestEntry>
    ): List<String> {
        val ourZones = muleMode?.getExtendedReachableZones() ?: profile.reachableZones
        val ourZoneHashes = ourZones.map { it.value }.toSet()
        
        // Counted inside the takeWhile lambda below, so it only changes once toList() runs the
        // lazy sequence, and it covers just the entries already accepted in this call.
        var totalBytes = 0
        
        // The filters run before the sort, and the 50-message cap applies before the byte cap.
        return peerManifest
            .asSequence()
            .filter { entry ->
                // Skip if we already have it
                !messageStore.has(entry.id)
            }
            .filter { entry ->
                // Only want messages for our zones
                ourZoneHashes.any { ourZone ->
                    ourZone.take(2) == entry.destMetro.value.take(2) ||
                    ourZone == entry.destMetro.value
                }
            }
            .filter { entry ->
                // Meet minimum relevance threshold
                profile.isRelevant(entry.destMetro) >= MIN_RELEVANCE_THRESHOLD ||
                    muleMode?.isCarryingForZone(entry.destMetro) == true
            }
            .filter { entry ->
                // Not expired
                entry.createdAt + getMaxTTL(entry.priority) > System.currentTimeMillis()
            }
            .sortedWith(
                // Priority first, then by relevance
                compareBy<MessageManifestEntry> { it.priority.ordinal }
                    .thenByDescending { profile.isRelevant(it.destMetro) }
            )
            .take(MAX_MESSAGES_PER_EXCHANGE)
            .takeWhile { entry ->
                // Stay under size limit
                if (totalBytes + entry.sizeBytes <= MAX_BYTES_PER_EXCHANGE) {
                    totalBytes += entry.sizeBytes
                    true
                } else {
                    // Stops at the first entry that would pass the byte limit rather than skipping
                    // it, so smaller entries later in the sorted order are dropped too.
                    false
                }
            }
            .map { it.id }
            .toList()
    }
    
    /**
     * Evaluate if a message should be accepted into our store.
     */
    fun shouldAcceptMessage(entry: MessageManifestEntry): Boolean {
        // Check capacity
        if (!messageStore.hasCapacity()) {
            // A full store rejects before relevance and expiry are checked.
            return false
        }
        
        // Check relevance
        val relevance = profile.isRelevant(entry.destMetro)
        // Uses the same threshold as selectFromPeer, so the two stay consistent.
        if (relevance < MIN_RELEVANCE_THRESHOLD) {
            return false
        }
        
        // Check expiration
        if (entry.createdAt + getMaxTTL(entry.priority) <= System.currentTimeMillis()) {
            return false
        }
        
        return true
    }
    
    /**
     * Calculate a score for receiving this message.
     * Higher score = more likely to be useful.
     */
    fun scoreMessage(entry: MessageManifestEntry): Float {
        var score = 0f
        
        // Priority component
        score += (Priority.entries.size - 1 - entry.priority.ordinal) * 10f
        
        // Relevance component (0-30)
        score += profile.isRelevant(entry.destMetro) * 30f
        
        // Freshness component (0-20)
        val age = System.currentTimeMillis() - entry.createdAt
        val maxAge = getMaxTTL(entry.priority)
        // Example: a 24-hour TTL is 86,400,000 ms, and an age of 6 hours gives 1 - 0.25 = 0.75,
        // worth 15 points. The divisor is held at 1 or more so a zero TTL cannot divide by zero.
        val freshness = 1f - (age.toFloat() / maxAge.coerceAtLeast(1))
        score += freshness.coerceIn(0f, 1f) * 20f
        
        // Size penalty (0-10)
        val sizePenalty = (entry.sizeBytes.toFloat() / MAX_BYTES_PER_EXCHANGE) * 10f
        // Example: 1,000,000 bytes costs 2 points; an entry larger than the exchange limit costs
        // more than 10.
        score -= sizePenalty
        
        // A large size penalty cannot push the score below zero.
        return score.coerceAtLeast(0f)
    }
    
    /**
     * Get zones we have in common with peer.
     */
    fun getOverlappingZones(peerZones: List<ZoneHash>): List<ZoneHash> {
        // Returns our own zones, keeping each one whose first two characters match any peer zone.
        val ourZones = profile.reachableZones
        val peerZoneHashes = peerZones.map { it.value }.toSet()
        
        return ourZones.filter { ourZone ->
            peerZoneHashes.any { peerZone ->
                ourZone.value.take(2) == peerZone.take(2)
            }
        }
    }
    
    /**
     * Check if exchange would be worthwhile.
     * Returns false if there's no overlap in interests.
     */
    suspend fun hasMessagesForPeer(peerZones: List<ZoneHash>): Boolean {
        val peerZoneHashes = peerZones.map { it.value }.toSet()
        
        // Matches on the first two characters only, and stops at the first message that qualifies.
        return messageStore.getAllMessages().any { msg ->
            peerZoneHashes.any { peerZone ->
                peerZone.take(2) == msg.destMetro.value.take(2)
            } &&
            msg.expiresAt > System.currentTimeMillis() &&
            msg.hopsRemaining > 0
        }
    }
    
    private fun getMaxTTL(priority: Priority): Long {
        // Example: 24 hours gives 86,400,000 ms.
        return priority.ttlHours * 60 * 60 * 1000L
    }
}
