package com.galvitor.chat.zone

import java.security.MessageDigest

/**
 * Three-level zone hash for a position.
 * 
 * Each level uses a different hash length:
 * - Metro: 2 hex chars (1 byte) - 256 possible values
 * - District: 3 hex chars (1.5 bytes) - 4,096 possible values
 * - Neighborhood: 4 hex chars (2 bytes) - 65,536 possible values
 */
data class ZoneHierarchy(
    val metro: ZoneHash,
    val district: ZoneHash,
    val neighborhood: ZoneHash
) {
    /**
     * Convert to bytes for wire transmission.
     */
    fun toBytes(): ByteArray {
        // Format: "metro:district:neighborhood" in UTF-8
        return "${metro.hash}:${district.hash}:${neighborhood.hash}".toByteArray(Charsets.UTF_8)
    }
    
    companion object {
        /**
         * Network secret for hash derivation.
         * All nodes share this to compute compatible zone hashes.
         */
        private const val NETWORK_SECRET = "calchat-zone-v1"
        
        /**
         * Derive zone hierarchy from GPS coordinates and an epoch.
         *
         * @param lat Latitude
         * @param lon Longitude
         * @param epoch Epoch number (6-hour window)
         */
        fun fromGPS(lat: Double, lon: Double, epoch: Long): ZoneHierarchy {
            val epochKey = epochSalt(epoch)
            
            // Get geohashes at different precisions
            val geo3 = Geohash.encode(lat, lon, 3)  // ~156km
            val geo5 = Geohash.encode(lat, lon, 5)  // ~4.9km
            val geo6 = Geohash.encode(lat, lon, 6)  // ~1.2km
            
            // Hash each level to a different length
            // Also include epoch key so same location gets different zones each epoch
            return ZoneHierarchy(
                metro = ZoneHash(sha256("$geo3$epochKey").take(2)),
                district = ZoneHash(sha256("$geo5$epochKey").take(3)),
                neighborhood = ZoneHash(sha256("$geo6$epochKey").take(4))
            )
        }
        
        /**
         * Derive an opaque salt for the epoch.
         */
        private fun epochSalt(epoch: Long): String {
            val epochInput = "$NETWORK_SECRET:zone-epoch-$epoch"
            return sha256(epochInput)
        }
        
        private fun sha256(input: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
            val bytes = digest.digest(input.toByteArray(Charsets.UTF_8))
            return bytes.joinToString("") { "%02x".format(it) }
        }
        
        /**
         * Get the current epoch (6-hour window).
         */
        fun currentEpoch(): Long {
            return epochForTime(System.currentTimeMillis())
        }
        
        /**
         * Quantize a timestamp in milliseconds to 6-hour windows.
         */
        fun epochForTime(timestamp: Long): Long {
            return timestamp / (6 * 60 * 60 * 1000L)
        }
        
        /**
         * Time until the next epoch boundary in milliseconds.
         */
        fun timeUntilNextEpoch(): Long {
            val epochDuration = 6 * 60 * 60 * 1000L
            return epochDuration - (System.currentTimeMillis() % epochDuration)
        }
    }
}
