/*
 * Joins Meisei A and B packets into SondeFrame values. onA stores each A packet's words in
 * lastWords. onB uses those stored words for the counter and sub-type, and either builds an IMS100
 * frame immediately or stores position and date in pending. The next A packet whose counter is
 * exactly one higher supplies the time and yields an RS11G frame, so RS11G needs the order A, B,
 * A. Both fields persist across calls.
 */
package de.rennetix.decoder

import de.rennetix.model.SondeFrame

import java.time.LocalDateTime
import java.time.ZoneOffset
import java.util.Locale

/** Pairs Meisei A and B packets into complete frames (matched by counter). */
class MeiseiState {

    private class Pending(
        val counter: Int, val lat: Double, val lon: Double, val alt: Double,
        val vh: Double, val hd: Double, val vv: Double, val year: Int, val month: Int, val day: Int,
    )

    private var lastWords: IntArray? = null
    private var pending: Pending? = null

    /** UTC epoch millis, or null if the date/time fields are invalid. */
    private fun epoch(y: Int, mo: Int, d: Int, h: Int, mi: Int, ms: Int): Long? = runCatching {
        // LocalDateTime.of throws on out-of-range fields, and runCatching turns that into null. ms
        // also carries seconds, so h = 12, mi = 5, ms = 30500 gives 12:05:30.5.
        val t = LocalDateTime.of(y, mo, d, h, mi).toEpochSecond(ZoneOffset.UTC)
        t * 1000L + ms
    }.getOrNull()

    /**
     * This test selects the IMS100 layout in onB and rejects A packets in onA.
     */
    private fun isIms(w: IntArray): Boolean = (w[7] and 0xFF) >= 0xC0

    /** Feed an A packet. */
    fun onA(w: IntArray, freqMhz: Double): SondeFrame? {
        lastWords = w
        val p = pending ?: return null
        if (isIms(w) || w[0] != p.counter + 1) return null
        pending = null
        // milliseconds are stored byte-swapped
        val ms = ((w[10] shr 8) and 0xFF) or ((w[10] and 0xFF) shl 8)
        val d = epoch(p.year, p.month, p.day, w[11] shr 8, w[11] and 0xFF, ms)
        return if (d != null) frame("RS11G", p, d, freqMhz) else null
    }

    /**
     * Decodes a packed ddmm.mmmm value, for example 48305000 gives 48 + 30.5/60 ≈ 48.5083 degrees.
     */
    private fun nmea(v: Long) = (v / 1000000) + ((v % 1000000) / 10000.0) / 60.0

    /** Feed a B packet. */
    fun onB(w: IntArray, freqMhz: Double): SondeFrame? {
        val aWords = lastWords ?: return null
        val counter = aWords[0]
        if (counter % 2 != 0) return null // odd counters are skipped
        return if (isIms(aWords)) {
            // w[0] holds DDMMY in decimal, so 15063 gives day 15, month 6 and year 2023.
            val day = w[0] / 1000; val month = w[0] / 10 % 100; val year = w[0] % 10 + 2020
            val lat = nmea((w[1].toLong() shl 16) or w[2].toLong())
            val lon = nmea((w[3].toLong() shl 16) or w[4].toLong())
            // The altitude is 24 bits long: all of w[5] plus the high byte of w[6], in hundredths
            // of a metre.
            val alt = ((w[5] shl 8) or (w[6] shr 8)) / 100.0
            val vh = w[10] / 194.384 // hundredths of a knot -> m/s
            val hd = w[9] / 100.0
            val p = Pending(counter, lat, lon, alt, vh, hd, Double.NaN, year, month, day)
            // The time comes from the stored A words, and aWords[10] is used here without the
            // byte swap that onA applies.
            val ms = aWords[10]; val d2 = epoch(year, month, day, aWords[11] shr 8, aWords[11] and 0xFF, ms)
            if (d2 != null) frame("IMS100", p, d2, freqMhz) else null
        } else {
            // The result is a signed 32-bit Int, so a set top bit in w[1] yields a negative
            // coordinate.
            val lat = ((w[1] shl 16) or w[2]) / 10000000.0
            val lon = ((w[3] shl 16) or w[4]) / 10000000.0
            val alt = ((w[5] shl 16) or w[6]) / 100.0
            val vh = w[7] / 100.0; val hd = w[8] / 100.0
            // toShort sign-extends the value, so 0xFFCE becomes -50, which is -0.5 m/s.
            val vv = w[9].toShort().toInt() / 100.0
            // 1792 is 0x700, so a low byte of 0xE8 gives 2024.
            val y = 1792 + (w[10] and 0xFF) // only the low byte of the year is sent; high byte is 0x07
            pending = Pending(counter, lat, lon, alt, vh, hd, vv, y, w[11] shr 8, w[11] and 0xFF)
            null
        }
    }

    private fun frame(type: String, p: Pending, t: Long, freqMhz: Double): SondeFrame? {
        // A frame outside these latitude, longitude or altitude ranges is dropped as null.
        if (p.lat !in -90.0..90.0 || p.lon !in -180.0..180.0 || p.alt < -500 || p.alt > 50000) return null
        // The id is built from the frequency in kHz, for example 401.5 MHz gives "RS11G-401500".
        val id = String.format(Locale.US, "$type-%.0f", freqMhz * 1000)
        return SondeFrame("Meisei", id, p.counter, t, p.lat, p.lon, p.alt, p.vh, p.vv, p.hd, -1, freqMhz)
    }
}
