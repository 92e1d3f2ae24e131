/*
 * Converts positions between geodetic latitude, longitude and height and Earth-centred Earth-fixed
 * (ECEF) coordinates on the WGS84 ellipsoid, and derives look angles, surface distance and local
 * velocity from them. look converts both the observer and the target with llaToEcef, then rotates
 * their difference into East-North-Up. enuVelocity applies the same rotation to a velocity vector.
 * The object holds only constants, so its functions can be called in any order.
 */
package de.rennetix.decoder

import de.rennetix.model.LookAngles
import de.rennetix.model.Observer

import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Coordinate maths on the WGS84 ellipsoid.
 */
object Geo {
    private const val A = 6378137.0                       // semi-major axis
    private const val F = 1.0 / 298.257223563             // flattening
    /**
     * F*(2-F) with F ≈ 0.0033528 gives about 0.00669438.
     */
    private val E2 = F * (2.0 - F)                        // first eccentricity²

    /** ECEF (m) -> (latDeg, lonDeg, altM). Iterative, six fixed steps. */
    fun ecefToLla(x: Double, y: Double, z: Double): Triple<Double, Double, Double> {
        val lon = atan2(y, x)
        val p = hypot(x, y)
        // The starting guess assumes zero height, because with alt = 0 the loop formula reduces to
        // p*(1-E2).
        var lat = atan2(z, p * (1 - E2))
        var alt = 0.0
        // Each pass recomputes the prime-vertical radius and the height from the current latitude.
        // The loop runs six passes with no convergence test.
        repeat(6) {
            val n = A / sqrt(1 - E2 * sin(lat) * sin(lat))
            alt = p / cos(lat) - n
            lat = atan2(z, p * (1 - E2 * n / (n + alt)))
        }
        return Triple(Math.toDegrees(lat), Math.toDegrees(lon), alt)
    }

    /** (latDeg, lonDeg, altM) -> ECEF (m). Exact closed form. */
    fun llaToEcef(latDeg: Double, lonDeg: Double, h: Double): DoubleArray {
        val lat = Math.toRadians(latDeg)
        val lon = Math.toRadians(lonDeg)
        // n is the prime-vertical radius of curvature at this latitude. The same expression
        // appears in ecefToLla.
        val n = A / sqrt(1 - E2 * sin(lat) * sin(lat))
        val x = (n + h) * cos(lat) * cos(lon)
        val y = (n + h) * cos(lat) * sin(lon)
        val z = (n * (1 - E2) + h) * sin(lat)
        return doubleArrayOf(x, y, z)
    }

    /**
     * Azimuth/elevation/range from the observer to a target. Works in an
     * East-North-Up (ENU) frame rotated from the ECEF difference vector.
     */
    fun look(obs: Observer, lat: Double, lon: Double, alt: Double): LookAngles {
        val o = llaToEcef(obs.lat, obs.lon, obs.alt)
        val t = llaToEcef(lat, lon, alt)
        val dx = t[0] - o[0]; val dy = t[1] - o[1]; val dz = t[2] - o[2]
        val la = Math.toRadians(obs.lat); val lo = Math.toRadians(obs.lon)
        // These are the rows of the ECEF-to-ENU rotation at the observer. They use geodetic
        // latitude, so Up is normal to the ellipsoid rather than pointing at the Earth's centre.
        val e = -sin(lo) * dx + cos(lo) * dy
        val n = -sin(la) * cos(lo) * dx - sin(la) * sin(lo) * dy + cos(la) * dz
        val u = cos(la) * cos(lo) * dx + cos(la) * sin(lo) * dy + sin(la) * dz
        val horiz = hypot(e, n)
        // atan2(e, n) measures clockwise from north in -180..180. Adding 360 and taking % 360
        // maps, for example, -90 (due west) to 270.
        val az = (Math.toDegrees(atan2(e, n)) + 360) % 360
        val elev = Math.toDegrees(atan2(u, horiz))
        // The third argument is the 3-D slant range. The fourth is the ground-plane distance in
        // the ENU frame.
        return LookAngles(az, elev, sqrt(e * e + n * n + u * u), horiz)
    }

    /** Great-circle surface distance in metres (haversine, Earth R = 6371 km). */
    fun distance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val p1 = Math.toRadians(lat1); val p2 = Math.toRadians(lat2)
        val dp = Math.toRadians(lon2 - lon1)
        // min clamps a rounding result above 1, which would make asin return NaN. 12742000 is 2 ×
        // 6371000, so the result is 2R·asin(√h).
        val a = sqrt(Math.pow(sin((p2 - p1) / 2), 2.0) + cos(p1) * cos(p2) * Math.pow(sin(dp / 2), 2.0))
        return asin(min(1.0, a)) * 12742000.0
    }

    /**
     * Rotate an ECEF velocity vector into ENU components
     * (east m/s, north m/s, up m/s) at a given latitude/longitude.
     */
    fun enuVelocity(latDeg: Double, lonDeg: Double, vx: Double, vy: Double, vz: Double): Triple<Double, Double, Double> {
        val la = Math.toRadians(latDeg)
        val lo = Math.toRadians(lonDeg)
        // This is the same rotation as in look, without any translation, because a velocity is
        // already a difference vector.
        val e = -sin(lo) * vx + cos(lo) * vy
        val n = -sin(la) * cos(lo) * vx - sin(la) * sin(lo) * vy + cos(la) * vz
        val u = cos(la) * cos(lo) * vx + cos(la) * sin(lo) * vy + sin(la) * vz
        return Triple(e, n, u)
    }
}
