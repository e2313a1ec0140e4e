/*
 * Holds one PermissionState per permission group, as built by
 * PermissionManager.getPermissionStatus, plus two derived checks.
 */
package com.galvitor.chat.permissions

/**
 * Snapshot of all permission states.
 */
data class PermissionStatus(
    val bluetooth: PermissionState,
    val location: PermissionState,
    val backgroundLocation: PermissionState,
    val notifications: PermissionState,
    val camera: PermissionState
) {
    /**
     * Mirrors hasRequiredPermissions: only Bluetooth and location must be GRANTED.
     */
    val allGranted: Boolean get() = 
        bluetooth == PermissionState.GRANTED && 
        location == PermissionState.GRANTED
    
    /**
     * True if any of the five fields is PERMANENTLY_DENIED; NOT_GRANTED never counts.
     */
    val hasAnyDenied: Boolean get() = 
        listOf(bluetooth, location, backgroundLocation, notifications, camera)
            .any { it == PermissionState.PERMANENTLY_DENIED }
}
