package com.galvitor.chat.permissions

/**
 * Available features based on granted permissions
 */
data class AvailableFeatures(
    val bleMesh: Boolean,
    val wifiDirect: Boolean,
    val zoneTracking: Boolean,
    val notifications: Boolean,
    val qrScanning: Boolean
) {
    /**
     * Check if at least one transport mode is available
     */
    val hasMinimumFeatures: Boolean
        get() = bleMesh || wifiDirect
}
