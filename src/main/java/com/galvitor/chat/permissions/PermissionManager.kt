/*
 * Checks, requests and remembers Android runtime permissions for Bluetooth, location, background
 * location, notifications and camera. Grant checks all go through hasPermission and ContextCompat,
 * while two flags per permission in a private SharedPreferences file record whether a request was
 * ever denied and whether a denial looks permanent. handlePermissionResult must be fed every
 * system permission result so those flags stay current. getPermissionStatus then combines live
 * grants with the stored flags into a PermissionStatus snapshot. The dialog helpers explain a
 * group before the caller launches the request through onRequest, or send the user to the app's
 * settings page.
 */
package com.galvitor.chat.permissions

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Manages permission requests and state tracking.
 * 
 * - Requests permissions with clear explanations
 * - Tracks permanent denials and earlier denied requests in shared preferences
 * 
 * Required Permissions:
 * - Bluetooth (BLUETOOTH_SCAN, BLUETOOTH_ADVERTISE, BLUETOOTH_CONNECT)
 * - Location (ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION) - Required for BLE scanning on Android
 * - Notifications (POST_NOTIFICATIONS) - Optional
 */
class PermissionManager(private val context: Context) {
    
    companion object {
        private const val TAG = "PermissionManager"
        private const val PREFS_NAME = "permission_prefs"
        /**
         * Keys are a prefix plus the full permission string, e.g.
         * "denied_android.permission.CAMERA" and "explained_android.permission.CAMERA", so each
         * permission has its own pair of flags.
         */
        private const val PREF_DENIED_PREFIX = "denied_"
        private const val PREF_EXPLAINED_PREFIX = "explained_"
        
        // Bluetooth permissions differ by API level
        val BLUETOOTH_PERMISSIONS = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From Android 12 (API 31) these three runtime permissions apply; before that the
            // legacy pair applies, and hasBluetoothPermissions requires every entry of whichever
            // array was chosen.
            arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.BLUETOOTH_CONNECT
            )
        } else {
            arrayOf(
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN
            )
        }
        
        /**
         * Either entry satisfies hasLocationPermission, so asking for both lets the user grant
         * only coarse location and still pass.
         */
        val LOCATION_PERMISSIONS = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        
        // Background location (Android 10+), requested separately
        val BACKGROUND_LOCATION_PERMISSION = arrayOf(
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
        )
        
        /**
         * Below Android 13 the empty array leaves nothing to request, which matches
         * hasNotificationPermission returning true there.
         */
        val NOTIFICATION_PERMISSION = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            arrayOf<String>() // Pre-Android 13 doesn't need runtime permission
        }
        
        val CAMERA_PERMISSION = arrayOf(Manifest.permission.CAMERA)
    }
    
    /**
     * Holds only the boolean denied_ and explained_ flags; the file is opened with MODE_PRIVATE,
     * so it belongs to this app alone.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(
        PREFS_NAME, Context.MODE_PRIVATE
    )
    
    // ==================== PERMISSION CHECKING ====================
    
    /**
     * Check if all core permissions are granted.
     */
    fun hasRequiredPermissions(): Boolean {
        // Background location, notifications and camera are not required, so the core features
        // count as ready with all Bluetooth grants plus either location grant.
        return hasBluetoothPermissions() && hasLocationPermission()
    }
    
    /**
     * Check Bluetooth permissions.
     */
    fun hasBluetoothPermissions(): Boolean {
        // One missing entry fails the whole check, e.g. BLUETOOTH_CONNECT granted but
        // BLUETOOTH_SCAN denied returns false.
        return BLUETOOTH_PERMISSIONS.all { hasPermission(it) }
    }
    
    /**
     * Check location permission.
     */
    fun hasLocationPermission(): Boolean {
        return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) ||
               hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
    }
    
    /**
     * Check background location (optional enhancement).
     */
    fun hasBackgroundLocationPermission(): Boolean {
        // Background location became a separate permission in API 29, so older devices fall back
        // to the foreground check.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            hasPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        } else {
            hasLocationPermission() // Foreground location is enough pre-Q
        }
    }
    
    /**
     * Check notification permission.
     */
    fun hasNotificationPermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            hasPermission(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            true // Pre-Android 13 notifications don't need runtime permission
        }
    }
    
    /**
     * Check camera permission.
     */
    fun hasCameraPermission(): Boolean {
        return hasPermission(Manifest.permission.CAMERA)
    }
    
    /**
     * Check a specific permission.
     */
    fun hasPermission(permission: String): Boolean {
        // Reflects the live system state on every call; nothing here is cached.
        return ContextCompat.checkSelfPermission(context, permission) == 
               PackageManager.PERMISSION_GRANTED
    }
    
    /**
     * Get comprehensive permission status.
     */
    fun getPermissionStatus(): PermissionStatus {
        // Each field checks the live grant first, so a grant made later in system settings wins
        // over a stored permanent flag. Bluetooth reads only the flag of the first array entry
        // (BLUETOOTH_SCAN on 12+, BLUETOOTH before), and location reads only the fine-location
        // flag. Background location and notifications consult their flags only on API levels where
        // those permissions exist; otherwise they fall back to NOT_GRANTED.
        return PermissionStatus(
            bluetooth = if (hasBluetoothPermissions()) PermissionState.GRANTED 
                        else if (isPermanentlyDenied(BLUETOOTH_PERMISSIONS.first())) PermissionState.PERMANENTLY_DENIED
                        else PermissionState.NOT_GRANTED,
            location = if (hasLocationPermission()) PermissionState.GRANTED
                       else if (isPermanentlyDenied(Manifest.permission.ACCESS_FINE_LOCATION)) PermissionState.PERMANENTLY_DENIED
                       else PermissionState.NOT_GRANTED,
            backgroundLocation = if (hasBackgroundLocationPermission()) PermissionState.GRANTED
                                 else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && 
                                          isPermanentlyDenied(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) 
                                     PermissionState.PERMANENTLY_DENIED
                                 else PermissionState.NOT_GRANTED,
            notifications = if (hasNotificationPermission()) PermissionState.GRANTED
                            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                                     isPermanentlyDenied(Manifest.permission.POST_NOTIFICATIONS))
                                PermissionState.PERMANENTLY_DENIED
                            else PermissionState.NOT_GRANTED,
            camera = if (hasCameraPermission()) PermissionState.GRANTED
                     else if (isPermanentlyDenied(Manifest.permission.CAMERA))
                         PermissionState.PERMANENTLY_DENIED
                     else PermissionState.NOT_GRANTED
        )
    }
    
    /**
     * Get available features based on granted permissions.
     */
    fun getAvailableFeatures(): AvailableFeatures {
        // Each feature flag maps directly to one grant check, so it changes as soon as the
        // permission does.
        return AvailableFeatures(
            bleMesh = hasBluetoothPermissions(),
            // no Wi-Fi Direct transport exists in the app
            wifiDirect = false,
            zoneTracking = hasLocationPermission(),
            notifications = hasNotificationPermission(),
            qrScanning = hasCameraPermission()
        )
    }
    
    // ==================== PERMANENT DENIAL TRACKING ====================
    
    /**
     * Check if a permission was permanently denied.
     */
    fun isPermanentlyDenied(permission: String): Boolean {
        // A key that was never written reads as false, so every permission starts out not
        // permanently denied.
        return prefs.getBoolean(PREF_DENIED_PREFIX + permission, false)
    }
    
    /**
     * Mark a permission as permanently denied.
     */
    fun markPermanentlyDenied(permission: String) {
        // apply() writes to disk asynchronously, but later reads in this process see the new value
        // immediately.
        prefs.edit().putBoolean(PREF_DENIED_PREFIX + permission, true).apply()
    }
    
    /**
     * Check if the permission was explained and asked for before (set when a request is denied).
     */
    fun wasExplanationShown(permission: String): Boolean {
        // Set by handlePermissionResult after any denial, not by showing a dialog, so it marks
        // that at least one request was already refused.
        return prefs.getBoolean(PREF_EXPLAINED_PREFIX + permission, false)
    }
    
    /**
     * Mark the permission as explained and asked for.
     */
    fun markExplanationShown(permission: String) {
        prefs.edit().putBoolean(PREF_EXPLAINED_PREFIX + permission, true).apply()
    }
    
    // ==================== PERMISSION REQUESTS ====================
    
    /**
     * Show permission request dialog with explanation.
     */
    fun showPermissionRequestDialog(
        activity: Activity,
        permissionGroup: PermissionGroup,
        onRequest: () -> Unit,
        onDeny: () -> Unit
    ) {
        // Only the title and message are used here; the drawable id is left unused.
        val (title, message, iconRes) = getPermissionExplanation(permissionGroup)
        
        // setCancelable(false) keeps back presses and outside taps from closing the dialog, so it
        // ends only through a button, which runs either onRequest or onDeny.
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("Allow") { _, _ ->
                onRequest()
            }
            .setNegativeButton("Not Now") { _, _ ->
                onDeny()
            }
            .setCancelable(false)
            .show()
    }
    
    /**
     * Show settings redirect dialog for permanently denied permissions.
     */
    fun showSettingsDialog(activity: Activity, permissionGroup: PermissionGroup) {
        // Only the title is reused, inserted into a generic message asking the user to enable the
        // permission in Settings.
        val (title, _, _) = getPermissionExplanation(permissionGroup)
        
        AlertDialog.Builder(activity)
            .setTitle("Permission Required")
            .setMessage("$title is required for this feature. Please enable it in Settings.")
            .setPositiveButton("Open Settings") { _, _ ->
                openAppSettings(activity)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
    
    /**
     * Open app settings page.
     */
    fun openAppSettings(activity: Activity) {
        // A "package:" URI with this app's package name opens the app's own details screen, where
        // the user can switch permissions back on.
        val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", activity.packageName, null)
        )
        activity.startActivity(intent)
    }
    
    /**
     * Get explanation text for each permission group.
     */
    internal fun getPermissionExplanation(group: PermissionGroup): Triple<String, String, Int> {
        // Each group maps to a title, a body text and a platform drawable id.
        return when (group) {
            PermissionGroup.BLUETOOTH -> Triple(
                "Bluetooth Access",
                """CalcChat uses Bluetooth to create a mesh network with nearby devices. This enables:

• Direct encrypted messaging without internet
• Message relay through other devices
• Offline communication in any situation

Your messages are end-to-end encrypted and cannot be read by relay devices.""",
                android.R.drawable.stat_sys_data_bluetooth
            )
            
            PermissionGroup.LOCATION -> Triple(
                "Location Access",
                """Location is used for:

• Zone-based message routing (helps messages reach recipients faster)
• Bluetooth scanning (required by Android for BLE discovery)

Your exact location is never stored or shared. Only anonymized zone hashes are used for routing.""",
                android.R.drawable.ic_menu_mylocation
            )
            
            PermissionGroup.BACKGROUND_LOCATION -> Triple(
                "Background Location",
                """Background location enables:

• Zone pattern learning (improves message delivery)
• Continued mesh operation when app is backgrounded

This is optional but improves the delay-tolerant networking feature. Location is sampled rarely (once per hour) to minimize battery usage.""",
                android.R.drawable.ic_menu_mylocation
            )
            
            PermissionGroup.NOTIFICATIONS -> Triple(
                "Notifications",
                """Notifications allow CalcChat to:

• Alert you to new messages
• Show emergency broadcasts
• Display mesh network status

You can customize notification settings at any time.""",
                android.R.drawable.ic_popup_reminder
            )
            
            PermissionGroup.CAMERA -> Triple(
                "Camera Access",
                """Camera is used for:

• Scanning QR codes to add contacts securely
• Verifying contact safety numbers

Camera is only accessed when you initiate a QR scan.""",
                android.R.drawable.ic_menu_camera
            )
        }
    }
    
    /**
     * Handle permission result and update tracking.
     */
    fun handlePermissionResult(
        permissions: Array<String>,
        grantResults: IntArray,
        activity: Activity
    ): Map<String, Boolean> {
        // Maps each requested permission to whether it was granted, alongside updating the stored
        // flags.
        val results = mutableMapOf<String, Boolean>()
        
        // Results are matched to permissions by index; if grantResults is shorter, getOrNull
        // yields null and that permission counts as not granted.
        permissions.forEachIndexed { index, permission ->
            val granted = grantResults.getOrNull(index) == PackageManager.PERMISSION_GRANTED
            results[permission] = granted
            
            // Track permanent denial (shouldShowRequestPermissionRationale returns false if permanently denied)
            if (!granted && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                // The explanation flag, set once a request was denied, proves an earlier request
                // happened. Without it, a first-time denial or a dismissed first prompt would be
                // stored as permanent.
                if (wasExplanationShown(permission)) {
                    markPermanentlyDenied(permission)
                }
            }
            // The flag is set after the permanent check, so a first denial only sets it. Example
            // for CAMERA: first denial with rationale false marks nothing permanent but sets
            // explained_; a second denial with rationale false then marks it permanent. A denial
            // where rationale returns true only sets explained_.
            if (!granted) markExplanationShown(permission)
        }
        
        return results
    }
    
    /**
     * Get permissions that should be requested for initial setup.
     */
    fun getInitialPermissionsToRequest(): List<PermissionGroup> {
        // Groups are added in the order Bluetooth, location, notifications. Camera and background
        // location are never included here, and notifications are never added below Android 13,
        // where the check always passes.
        val needed = mutableListOf<PermissionGroup>()
        
        if (!hasBluetoothPermissions()) {
            needed.add(PermissionGroup.BLUETOOTH)
        }
        if (!hasLocationPermission()) {
            needed.add(PermissionGroup.LOCATION)
        }
        if (!hasNotificationPermission()) {
            needed.add(PermissionGroup.NOTIFICATIONS)
        }
        
        return needed
    }
    
    /**
     * Get permissions to request for a specific group.
     */
    fun getPermissionsForGroup(group: PermissionGroup): Array<String> {
        // Returns the group's full array without filtering out permissions that are already
        // granted.
        return group.permissions
    }
}
