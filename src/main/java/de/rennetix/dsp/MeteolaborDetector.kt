/*
 * Decodes 7-byte frames read at fixed bit offsets and checks two checksums over bytes 0..4. Byte 0
 * then selects which stored field the big-endian value in bytes 1..4 updates. Date, time,
 * latitude, longitude and serial are kept across calls. Only the altitude command emits a
 * SondeFrame, built from whatever was stored last, so a fix needs time, latitude and longitude to
 * have been received at least once.
 */
package de.rennetix.dsp

import de.rennetix.model.SondeFrame
import java.time.LocalDate
import java.time.LocalDateTime

/**
 * Meteolabor C50/C34: 7-Byte-Frames aus Kommando, vier Datenbytes und zwei 8-Bit-Prüfsummen.
 */
class MeteolaborDetector(fs: Double, private val c50: Boolean) : AfskDetector(
    fs,
    baud = 2400.0,
    f1 = 3000.0,
    f0 = 4800.0,
    header = if (c50) "00000000010111111111" else "1110000000001110111111111110",
    maxHdrErr = 2,
    bitsAfter = if (c50) 70 else 84,
    margin = 0.05
) {
    override val name = if (c50) "C50" else "C34"

    // Zustand über Frames hinweg.
    private var date: LocalDate? = null
    /**
     * The values -1 and NaN mean the field has not been received yet.
     */
    private var hms = -1
    private var lat = Double.NaN
    private var lon = Double.NaN
    private var serial = -1L

    override fun parse(phaseStart: Double, freqMhz: Double, nowMs: Long): Pair<Boolean, SondeFrame?> {
        val f = IntArray(7) { j ->
            var b = 0
            // C50 spaces bytes 10 slots apart with a one-slot skip, and C34 spaces them 12 apart.
            // For j = 3 the offsets are 31 and 36.
            val off = if (c50) j * 10 + 1 else j * 12
            for (k in 0..7) {
                if (bitAt(phaseStart + (off + k) * sps)) b = b or (1 shl k)
            }
            b
        }
        val (ck1, ck2) = checksums(f)
        // On a checksum mismatch no state changes.
        if (ck1 != f[5] || ck2 != f[6]) return false to null

        var out: SondeFrame? = null
        val data = (f[1].toLong() shl 24) or (f[2].toLong() shl 16) or (f[3].toLong() shl 8) or f[4].toLong()
        when (f[0]) {
            0x14 -> runCatching {
                // The value holds DDMMYY in decimal digits. An invalid date throws inside
                // runCatching and keeps the previous date.
                date = LocalDate.of(2000 + (data % 100).toInt(), (data / 100 % 100).toInt(), (data / 10000).toInt())
            }
            // The value holds HHMMSS: 123456 gives 12·3600 + 34·60 + 56 = 45296 s.
            0x15 -> hms = (data / 10000).toInt() * 3600 + ((data % 10000) / 100).toInt() * 60 + (data % 100).toInt()
            0x16 -> lat = nmea(data)
            0x17 -> lon = nmea(data)
            0x18 -> {
                // The altitude arrives in tenths of a metre.
                val alt = data / 10.0
                if (lat.isFinite() && lon.isFinite() && hms >= 0
                    && lat in -90.0..90.0 && lon in -180.0..180.0 && alt in -500.0..50000.0) {
                    // If no date has arrived, the UTC day of nowMs is used, and a result more than
                    // 12 h ahead moves back a day.
                    val d = date ?: LocalDateTime.ofEpochSecond(nowMs / 1000, 0, java.time.ZoneOffset.UTC).toLocalDate()
                    val utc = ((d.atStartOfDay().toEpochSecond(java.time.ZoneOffset.UTC) + hms) * 1000)
                        .let { if (date == null && it > nowMs + 12 * 3_600_000L) it - 86_400_000L else it }
                    out = SondeFrame(name, "$name-${if (serial >= 0) "$serial" else "unbekannt"}", hms, utc,
                        lat, lon, alt, freqMhz = freqMhz)
                }
            }
            0x64 -> serial = data
        }
        return true to out
    }

    private fun nmea(v: Long): Double {
        val scale = if (c50) 100000.0 else 10000.0
        val div = if (c50) 10000000L else 1000000L
        // This is whole degrees plus fixed-point minutes. For C50, 481234567 gives 48 +
        // 12.34567/60 ≈ 48.205761.
        return v / div + (v % div) / scale / 60.0
    }

    companion object {
        /** Summe und gewichtete Summe (Gewicht 5..1) über Bytes 0..4, jeweils 8 Bit, die zweite invertiert. */
        fun checksums(b: IntArray): Pair<Int, Int> {
            // Example: bytes 1,0,0,0,0 give s1 = 1 and s2 = 5, so the checksums are 1 and (−6) and
            // 0xFF = 250.
            var s1 = 0; var s2 = 0
            for (j in 0..4) { s1 += b[j]; s2 += (5 - j) * b[j] }
            return (s1 and 0xFF) to ((-1 - s2) and 0xFF)
        }
    }
}
