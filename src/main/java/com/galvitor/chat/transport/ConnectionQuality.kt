package com.galvitor.chat.transport

/**
 * Connection quality metrics.
 */
data class ConnectionQuality(
    val rssi: Int = 0,                  // Signal strength (dBm)
    val latencyMs: Long = 0,            // Round-trip latency
    val bandwidthBps: Int = 0,          // Estimated bandwidth (bytes/sec)
    val reliability: Float = 1.0f,      // Packet delivery ratio (0-1)
    val lastUpdated: Long = System.currentTimeMillis() // Timestamp of last measurement
) {
    /**
     * Overall quality score (0-1).
     */
    val score: Float
        get() {
            // Maps -90..-30 dBm onto 0..1; for example, -60 gives 0.5. The default rssi of 0
            // clamps to 1.
            val rssiScore = ((rssi + 90).toFloat() / 60).coerceIn(0f, 1f) // -90 to -30
            // 0 ms scores 1, 250 ms scores 0.5, and 500 ms or more scores 0.
            val latencyScore = (1f - (latencyMs.toFloat() / 500)).coerceIn(0f, 1f)
            // Example: -60 dBm, 250 ms and reliability 1 give 0.15 + 0.15 + 0.4 = 0.7, which is
            // "Good".
            return rssiScore * 0.3f + latencyScore * 0.3f + reliability * 0.4f
        }
    
    /**
     * Human-readable quality description.
     */
    val description: String
        get() = when {
            score >= 0.8f -> "Excellent"
            score >= 0.6f -> "Good"
            score >= 0.4f -> "Fair"
            score >= 0.2f -> "Poor"
            else -> "Very Poor"
        }
    
    companion object {
        val UNKNOWN = ConnectionQuality()
        
        fun fromRssi(rssi: Int): ConnectionQuality {
            return ConnectionQuality(rssi = rssi)
        }
    }
}
