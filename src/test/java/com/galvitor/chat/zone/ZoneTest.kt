/*
 * Checks Geohash against a known value, then checks ZoneManager and RoutingProfile using a shadow
 * LocationManager. The starting zone comes from the last known fix, finer levels rank above
 * coarser ones, and an unrelated zone scores 0. After a trip and a return home, the visited zone
 * joins the reachable set and scores above 0. Each fix from location() first advances the main
 * looper two minutes. waitFor keeps running that looper, so location callbacks posted there get
 * delivered.
 */
package com.galvitor.chat.zone

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import java.util.concurrent.TimeUnit
import com.galvitor.chat.routing.RoutingProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ZoneTest {

    private val context = RuntimeEnvironment.getApplication()

    /** A fix some minutes after the last one: the app asks for at most one a minute. */
    private fun location(lat: Double, lon: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES)
        latitude = lat
        longitude = lon
        // The fix is stamped with the current wall clock and elapsed realtime, taken after the
        // looper has been advanced.
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    /**
     * Each pass runs pending main-looper tasks and sleeps 10 ms. check throws
     * IllegalStateException once 5 s have passed.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!condition()) {
            check(System.currentTimeMillis() < end)
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }

    @Test
    fun geohashGivesTheStandardValue() {
        // 11 characters of precision for this latitude and longitude.
        assertEquals("u4pruydqqvj", Geohash.encode(57.64911, 10.40744, 11))
    }

    @Test
    fun locationBecomesAZoneAndTheProfileRanksAndPredictsZones() {
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = context.getSystemService(LocationManager::class.java)
        shadowOf(lm).setLocationEnabled(true)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The last known fix is the only location available when ZoneManager is built.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(48.8566, 2.3522))

        val zones = ZoneManager(context)
        val home = ZoneHierarchy.fromGPS(48.8566, 2.3522, ZoneHierarchy.currentEpoch())
        // currentZone already holds the home zone as soon as the constructor returns.
        assertEquals(home, zones.currentZone.value)

        val profile = RoutingProfile(context, zones)
        val elsewhere = ZoneHash("ffff")
        // The finer neighborhood zone must score above the coarser metro zone.
        assertTrue(profile.isRelevant(home.neighborhood) > profile.isRelevant(home.metro))
        // "ffff" matches nothing this device has been in, so it scores exactly 0.
        assertEquals(0f, profile.isRelevant(elsewhere))
        assertTrue(profile.reachableZones.containsAll(listOf(home.metro, home.district, home.neighborhood)))

        // a trip to another place and back: the profile predicts it from home
        val work = ZoneHierarchy.fromGPS(40.7128, -74.0060, ZoneHierarchy.currentEpoch())
        shadowOf(lm).simulateLocation(location(40.7128, -74.0060))
        waitFor { zones.currentZone.value == work }
        shadowOf(lm).simulateLocation(location(48.8566, 2.3522))
        // More than 3 reachable zones means zones beyond home's metro, district and neighborhood
        // have been added.
        waitFor { zones.currentZone.value == home && profile.reachableZones.size > 3 }
        assertTrue(work.neighborhood in profile.reachableZones)
        assertTrue(profile.isRelevant(work.neighborhood) > 0f)
        zones.shutdown()
        profile.shutdown()
    }
}
