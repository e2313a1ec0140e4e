package com.galvitor.chat.permissions

/**
 * Comprehensive permission state tracking.
 */
enum class PermissionState {
    /**
     * Reflects a live system check.
     */
    GRANTED,           // Can be used
    NOT_GRANTED,       // Can be requested
    /**
     * Comes from the stored flag, not from the system.
     */
    PERMANENTLY_DENIED // User selected "don't ask again"
}
