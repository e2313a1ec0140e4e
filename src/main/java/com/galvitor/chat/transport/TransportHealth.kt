/*
 * Tracks one transport's availability as a toggle and adds up uptime and downtime from the
 * timestamps of each state change.
 */
package com.galvitor.chat.transport

/**
 * Transport availability tracking
 */
data class TransportHealth(
    val type: TransportType,
    var isAvailable: Boolean = false,
    var lastAvailableTime: Long = 0,
    var lastUnavailableTime: Long = 0,
    var unavailableReason: String? = null,
    var totalUptimeMs: Long = 0,
    var totalDowntimeMs: Long = 0
) {
    fun markAvailable() {
        // Downtime is added only on a real switch from unavailable with a recorded timestamp.
        if (!isAvailable && lastUnavailableTime > 0) {
            totalDowntimeMs += System.currentTimeMillis() - lastUnavailableTime
        }
        isAvailable = true
        lastAvailableTime = System.currentTimeMillis()
        unavailableReason = null
    }
    
    fun markUnavailable(reason: String? = null) {
        // Uptime is added only when leaving the available state, from lastAvailableTime to now.
        if (isAvailable && lastAvailableTime > 0) {
            totalUptimeMs += System.currentTimeMillis() - lastAvailableTime
        }
        isAvailable = false
        lastUnavailableTime = System.currentTimeMillis()
        unavailableReason = reason
    }
    
    /**
     * Returns a fraction in 0..1, not a percent; e.g. 9000 ms up and 1000 ms down give 0.9. With
     * nothing recorded it returns 1.0.
     */
    fun getUptimePercentage(): Float {
        val total = totalUptimeMs + totalDowntimeMs
        return if (total > 0) totalUptimeMs.toFloat() / total else 1.0f
    }
}
