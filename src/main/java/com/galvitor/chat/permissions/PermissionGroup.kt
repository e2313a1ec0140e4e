/*
 * Ties each permission group to a permission array defined on PermissionManager, so callers can
 * request a whole group through its permissions property.
 */
package com.galvitor.chat.permissions

/**
 * Permission groups for organized requesting
 */
enum class PermissionGroup(val permissions: Array<String>) {
    BLUETOOTH(PermissionManager.BLUETOOTH_PERMISSIONS),
    LOCATION(PermissionManager.LOCATION_PERMISSIONS),
    BACKGROUND_LOCATION(PermissionManager.BACKGROUND_LOCATION_PERMISSION),
    NOTIFICATIONS(PermissionManager.NOTIFICATION_PERMISSION),
    CAMERA(PermissionManager.CAMERA_PERMISSION)
}
