/*
 * Reads 63 bytes after phaseStart into a 64-byte buffer whose byte 0 is set to 0x01. It then walks
 * back-to-back packets that each start with 0x01, have a type-dependent length and end in a
 * CRC-16. The walk stops at the first marker, type, length or CRC failure. parse reports whether
 * any packet passed its CRC, together with the last GPS frame decoded from a 0x02 or 0x05 packet.
 */
package de.rennetix.dsp

import de.rennetix.decoder.Crc16
import de.rennetix.model.SondeFrame
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.atan2
import kotlin.math.hypot

/**
 * iMet: AFSK, Bytes im 8N1-Format; 64-Byte-Block aus Paketen (0x01, Typ, Daten, CRC-16).
 */
class ImetDetector(fs: Double) : AfskDetector(
    fs, baud = 1200.0, f1 = 1200.0, f0 = 2200.0,
    header = "1".repeat(19) + "10100000001", maxHdrErr = 2, bitsAfter = 630
) {
    override val name = "iMet"

    override fun parse(phaseStart: Double, freqMhz: Double, nowMs: Long): Pair<Boolean, SondeFrame?> {
        val buf = ByteArray(NB)
        buf[0] = 1
        for (j in 1 until NB) {
            var b = 0
            for (k in 1..8) {
                // Byte j occupies 10 bit slots starting at (j-1)·10. k = 1..8 skips the first slot
                // of each byte and fills the data bits LSB first. For j = 2 this means slots
                // 11..18.
                if (bitAt(phaseStart + ((j - 1) * 10 + k) * sps)) b = b or (1 shl (k - 1))
            }
            buf[j] = b.toByte()
        }

        var sawOuter = false
        var gps: SondeFrame? = null
        var i = 0
        while (i + 4 <= NB && buf[i] == 1.toByte()) {
            val raw = buf[i + 1].toInt() and 0xFF
            // Lengths include marker, type and CRC. Type 0x03 adds its own count byte, so a count
            // of 7 gives 12 bytes.
            val len = when (raw) {
                0x01 -> 14; 0x02 -> 18; 0x03 -> 5 + (buf[i + 2].toInt() and 0xFF); 0x04 -> 20; 0x05 -> 30
                else -> break
            }
            if (i + len > NB) break
            // The CRC is stored big-endian in the last two bytes. It is compared with
            // Crc16.generic seeded with 0x1D0F over the len-2 bytes before it.
            val crcRx = ((buf[i + len - 2].toInt() and 0xFF) shl 8) or (buf[i + len - 1].toInt() and 0xFF)
            if (Crc16.generic(0x1D0F, buf, i, len - 2) != crcRx) break
            sawOuter = true
            if (raw == 0x02 || raw == 0x05) {
                // A later valid GPS packet replaces an earlier one. A null result keeps the
                // previous one.
                parseGps(buf, i, raw == 0x05, freqMhz, nowMs)?.let { gps = it }
            }
            i += len
        }
        return sawOuter to gps
    }

    private fun parseGps(p: ByteArray, i: Int, ext: Boolean, freqMhz: Double, nowMs: Long): SondeFrame? {
        val lat = f32(p, i + 2).toDouble()
        val lon = f32(p, i + 6).toDouble()
        // The altitude is stored little-endian with a 5000 m offset. Bytes 0x88 0x13 give 5000 −
        // 5000 = 0 m.
        val alt = (((p[i + 11].toInt() and 0xFF) shl 8) or (p[i + 10].toInt() and 0xFF)) - 5000.0
        val stat = p[i + 12].toInt() and 0xFF
        // In the extended packet, three velocity floats sit before the time, which moves it from
        // offset 13 to 25.
        val t = i + if (ext) 25 else 13
        val h = p[t].toInt() and 0xFF
        val mi = p[t + 1].toInt() and 0xFF
        val s = p[t + 2].toInt() and 0xFF
        // Returns null when any field is outside its range.
        if (lat !in -90.0..90.0 || lon !in -180.0..180.0 || alt !in -1000.0..80000.0 || h > 24 || mi > 60) return null
        val day = java.time.Instant.ofEpochMilli(nowMs).truncatedTo(ChronoUnit.DAYS)
        val tod = h * 3600 + mi * 60 + s
        var dt = day.plusSeconds(tod.toLong())
        // The packet holds only the time of day, so the UTC day comes from nowMs. A result more
        // than 12 h ahead is moved back a day: at 00:30 now, 23:50 becomes yesterday.
        if (dt.toEpochMilli() > nowMs + 12 * 3_600_000L) dt = dt.minus(1, ChronoUnit.DAYS)
        // The velocities and the angle stay NaN for type 0x02 packets.
        var hv = Double.NaN; var vv = Double.NaN; var hd = Double.NaN
        if (ext) {
            val e = f32(p, i + 13).toDouble()
            val n = f32(p, i + 17).toDouble()
            vv = f32(p, i + 21).toDouble()
            hv = hypot(n, e)
            hd = (Math.toDegrees(atan2(e, n)) + 360) % 360
        }
        // Example: 403.0 MHz gives the id "IMET-403000".
        return SondeFrame(name, "IMET-%.0f".format(Locale.US, freqMhz * 1000), tod, dt.toEpochMilli(),
            lat, lon, alt, hv, vv, hd, stat, freqMhz)
    }

    companion object {
        const val NB = 64

        /**
         * Assembles a little-endian IEEE-754 float from four bytes.
         */
        fun f32(b: ByteArray, o: Int): Float =
            Float.fromBits((b[o].toInt() and 0xFF) or ((b[o + 1].toInt() and 0xFF) shl 8) or
                ((b[o + 2].toInt() and 0xFF) shl 16) or ((b[o + 3].toInt() and 0xFF) shl 24))
    }
}
