/*
 * Decodes RS41 frames. Bits are packed LSB-first into bytes, bytes from 8 on are XORed with the
 * repeating 64-entry MASK, and the data from FIRST_BLOCK on is walked as typ/len/data/crc blocks.
 * Blocks passing Crc16.ccitt fill position, velocity, satellite, GPS-time and serial variables,
 * and failing blocks are skipped. A frame is built only when a position and a non-empty serial
 * were found. The position is converted from ECEF through Geo, and the ECEF velocity is rotated
 * into east/north/up.
 */
package de.rennetix.decoder

import de.rennetix.model.SondeFrame
import java.io.IOException
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * Vaisala **RS41**.
 *
 * Rahmen umfassen 2560 Bits einschließlich 64 Header-Bits, NRZ (LSB-first im Byte).
 * Die Bytes sind mit einer festen 64-Byte **Mask** XOR-verschlüsselt – erst ab
 * Byte 8 wird die Mask angewendet (Index ab Byte 8 modulo 64).
 *
 * Nach dem Demasking beginnen bei Offset 57 Blöcke der Form
 * `typ(1) len(1) data(len) crc16(2)`. Nur wenige
 * Typen sind relevant: `0x7B` (ECEF-Position + ECEF-Geschwindigkeit + Satelliten),
 * `0x7C` (GPS-Zeit), `0x79` (Seriennr./Frame-Zähler), `0x76` (End-of-Frame).
 */
class Rs41Decoder : SondeDecoder {
    override val name = "RS41"
    override val baud = 4800.0
    override val frameBits = 2560
    /**
     * Header bits are taken LSB-first from each HEADER_BYTES entry, the same bit order bytesFrom
     * uses.
     */
    override val headerBits = BooleanArray(64) { i -> ((HEADER_BYTES[i / 8] shr (i % 8)) and 1) == 1 }

    private fun bytesFrom(bits: BooleanArray): ByteArray {
        val out = ByteArray(bits.size / 8)
        for (i in out.indices) {
            var v = 0
            for (k in 0..7) if (bits[i * 8 + k]) v = v or (1 shl k)
            // ab Byte 8 Mask anwenden
            if (i >= 8) v = v xor MASK[(i - 8) % 64]
            out[i] = v.toByte()
        }
        return out
    }

    @Throws(IOException::class)
    override fun decode(bits: BooleanArray, freqMhz: Double, timeNowMs: Long): SondeFrame? {
        val r = bytesFrom(bits)
        // A full 2560-bit frame gives 320 bytes; fewer than 120 bytes end the decode.
        if (r.size < 120) return null

        var week = -1; var tow = -1L
        var serial: String? = null; var frameNo = -1
        var x = Double.NaN; var y = Double.NaN; var z = Double.NaN
        var vx = 0.0; var vy = 0.0; var vz = 0.0
        var sats = -1
        var posFound = false

        var ptr = FIRST_BLOCK
        // At least the type, the length and a two-byte CRC must remain before a block is read.
        while (ptr + 4 <= r.size) {
            val typ = r[ptr].toInt() and 0xFF
            val len = r[ptr + 1].toInt() and 0xFF
            if (ptr + 2 + len + 2 > r.size) break
            // The CRC follows the data little-endian and covers only the len data bytes.
            val crcExpected = (r[ptr + 2 + len].toInt() and 0xFF) or
                ((r[ptr + 2 + len + 1].toInt() and 0xFF) shl 8)
            if (Crc16.ccitt(r, ptr + 2, len) == crcExpected) {
                when (typ) {
                    // Needs 18 data bytes: three int32 positions in cm and three int16 velocities
                    // in cm/s. A 19th byte holds the satellite count.
                    0x7B -> if (len >= 18) {
                        x = r.s32(ptr + 2) / 100.0
                        y = r.s32(ptr + 6) / 100.0
                        z = r.s32(ptr + 10) / 100.0
                        vx = r.s16(ptr + 14) / 100.0
                        vy = r.s16(ptr + 16) / 100.0
                        vz = r.s16(ptr + 18) / 100.0
                        if (len >= 19) sats = r.ub(ptr + 20)
                        posFound = true
                    }
                    0x7C -> if (len >= 6) {
                        week = r.u16(ptr + 2)
                        tow = r.s32(ptr + 4).toLong() and 0xFFFFFFFFL
                    }
                    0x79 -> if (len >= 10) {
                        frameNo = r.u16(ptr + 2)
                        // Takes eight ASCII bytes after the frame counter and removes everything
                        // but letters and digits; an empty result drops the frame later.
                        serial = String(r, ptr + 4, 8, Charsets.US_ASCII).filter { it.isLetterOrDigit() }
                    }
                    // In Kotlin, break inside when leaves the while loop, so blocks after 0x76 are
                    // ignored.
                    0x76 -> break
                }
            }
            // The pointer advances by the declared length even after a CRC failure, so the walk
            // stays aligned with the next block.
            ptr += 2 + len + 2
        }
        if (!posFound || serial.isNullOrEmpty()) return null
        if (hypot(hypot(x, y), z) < 6_000_000) return null
        val (lat, lon, alt) = Geo.ecefToLla(x, y, z)
        if (alt < -500 || alt > 50000) return null

        // ECEF-Geschwindigkeit in lokale Ost/Nord/Hoch-Komponenten.
        val phi = Math.toRadians(lat); val lam = Math.toRadians(lon)
        // Standard ECEF-to-ENU rotation at the decoded latitude and longitude.
        val velE = -sin(lam) * vx + cos(lam) * vy
        val velN = -sin(phi) * cos(lam) * vx - sin(phi) * sin(lam) * vy + cos(phi) * vz
        val velU = cos(phi) * cos(lam) * vx + cos(phi) * sin(lam) * vy + sin(phi) * vz

        // Week 2300 with tow 0 gives 2300 × 604800000 plus the GPS epoch minus 18000 ms. Without a
        // time block, the receive time is used.
        val ts = if (week >= 0 && tow >= 0) {
            week * 604_800_000L + GPS_EPOCH_UNIX_MS + tow - 1000L * LEAP_S
        } else timeNowMs

        // atan2(east, north) measures the heading clockwise from north, so velE 0 and velN −5 give
        // 180°.
        return SondeFrame(
            type = name, id = serial, frameNo = frameNo, timeMs = ts,
            lat = lat, lon = lon, alt = alt,
            vH = hypot(velE, velN), vV = velU,
            heading = (Math.toDegrees(kotlin.math.atan2(velE, velN)) + 360) % 360,
            sats = sats, freqMhz = freqMhz,
        )
    }

    private fun ByteArray.u16(o: Int) = (ub(o)) or (ub(o + 1) shl 8)
    private fun ByteArray.s16(o: Int) = u16(o).toShort().toInt()
    private fun ByteArray.ub(o: Int) = this[o].toInt() and 0xFF
    private fun ByteArray.s32(o: Int) = ub(o) or (ub(o + 1) shl 8) or (ub(o + 2) shl 16) or (ub(o + 3) shl 24)

    companion object {
        const val FIRST_BLOCK = 57
        const val GPS_EPOCH_UNIX_MS = 315_964_800_000L
        const val LEAP_S = 18

        val HEADER_BYTES = intArrayOf(0x10, 0xB6, 0xCA, 0x11, 0x22, 0x96, 0x12, 0xF8)

        val MASK = intArrayOf(
            0x96, 0x83, 0x3E, 0x51, 0xB1, 0x49, 0x08, 0x98, 0x32, 0x05, 0x59, 0x0E, 0xF9, 0x44, 0xC6,
            0x26, 0x21, 0x60, 0xC2, 0xEA, 0x79, 0x5D, 0x6D, 0xA1, 0x54, 0x69, 0x47, 0x0C, 0xDC, 0xE8,
            0x5C, 0xF1, 0xF7, 0x76, 0x82, 0x7F, 0x07, 0x99, 0xA2, 0x2C, 0x93, 0x7C, 0x30, 0x63, 0xF5,
            0x10, 0x2E, 0x61, 0xD0, 0xBC, 0xB4, 0xB6, 0x06, 0xAA, 0xF4, 0x23, 0x78, 0x6E, 0x3B, 0xAE,
            0xBF, 0x7B, 0x4C, 0xC1,
        )
    }
}
