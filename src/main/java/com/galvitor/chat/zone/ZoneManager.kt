/*
 * Publishes the device's zone as a StateFlow fed by platform location. The constructor checks
 * permission and seeds the zone from the newest last-known fix among the enabled providers. It
 * then registers one listener for updates from each of those providers. Every fix passes through
 * update, which builds a ZoneHierarchy for the current epoch. shutdown unregisters the listener.
 */
package com.galvitor.chat.zone

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The device's current zone, from the platform's location (last known, then updates) turned
 * into zone hashes. Without location permission the zone stays unknown (null).
 */
class ZoneManager(context: Context) {

    private val appContext = context.applicationContext
    private val locationManager = appContext.getSystemService(LocationManager::class.java)
    private val listener = LocationListener { update(it) }

    private val _currentZone = MutableStateFlow<ZoneHierarchy?>(null)
    val currentZone: StateFlow<ZoneHierarchy?> = _currentZone.asStateFlow()

    init {
        // Either fine or coarse permission is enough.
        val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { ContextCompat.checkSelfPermission(appContext, it) == PackageManager.PERMISSION_GRANTED }
        if (granted && locationManager != null) {
            try {
                val providers = locationManager.getProviders(true)
                providers.mapNotNull { locationManager.getLastKnownLocation(it) }.maxByOrNull { it.time }?.let { update(it) }
                providers.forEach {
                    // Updates arrive on the main looper, no more often than once a minute or every
                    // 100 metres.
                    locationManager.requestLocationUpdates(it, UPDATE_INTERVAL_MS, UPDATE_DISTANCE_M, listener, Looper.getMainLooper())
                }
            } catch (e: SecurityException) {
                // permission withdrawn in between: the zone stays unknown
            }
        }
    }

    private fun update(location: Location) {
        // StateFlow emits only when the new value is unequal to the current one.
        _currentZone.value = ZoneHierarchy.fromGPS(location.latitude, location.longitude, ZoneHierarchy.currentEpoch())
    }

    fun createRoutingHint(dest: ZoneHierarchy, recipientKey: ByteArray): RoutingHint =
        RoutingHint.create(dest, recipientKey)

    fun shutdown() {
        // The last zone stays in the flow after this.
        locationManager?.removeUpdates(listener)
    }

    companion object {
        private const val UPDATE_INTERVAL_MS = 60_000L
        private const val UPDATE_DISTANCE_M = 100f
    }
}
