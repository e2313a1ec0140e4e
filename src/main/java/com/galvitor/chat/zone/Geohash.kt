/*
 * Turns a latitude and longitude into a geohash string of the requested length.
 */
package com.galvitor.chat.zone

/** Standard geohash: alternating longitude/latitude bisection, base32 digits. */
object Geohash {
    private const val BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz"

    fun encode(lat: Double, lon: Double, precision: Int): String {
        var latRange = -90.0 to 90.0
        var lonRange = -180.0 to 180.0
        val out = StringBuilder()
        var bits = 0
        var value = 0
        var evenBit = true
        // Longitude bits come first, and a value on a midpoint goes to the upper half. For (0, 0)
        // at precision 1 the bits are 1,1,0,0,0, value 24, giving 's'. A precision of 0 or less
        // returns an empty string.
        while (out.length < precision) {
            if (evenBit) {
                val mid = (lonRange.first + lonRange.second) / 2
                value = value shl 1
                if (lon >= mid) { value = value or 1; lonRange = mid to lonRange.second } else lonRange = lonRange.first to mid
            } else {
                val mid = (latRange.first + latRange.second) / 2
                value = value shl 1
                if (lat >= mid) { value = value or 1; latRange = mid to latRange.second } else latRange = latRange.first to mid
            }
            evenBit = !evenBit
            if (++bits == 5) {
                out.append(BASE32[value])
                bits = 0
                value = 0
            }
        }
        return out.toString()
    }
}
