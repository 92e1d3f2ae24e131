/*
 * Builds one 50-byte frame from position, ENU velocity, seconds of day and a frame counter, then
 * returns it as a doubled bit stream. Position goes through Geo.llaToEcef and velocity through a
 * local ENU-to-ECEF rotation; both are stored in centimetres little-endian. A slot chosen by the
 * counter carries one of the serial values, and a CRC closes the frame before bit expansion.
 */
package de.rennetix.sdr

import de.rennetix.decoder.Crc16
import de.rennetix.decoder.Geo
import kotlin.math.cos
import kotlin.math.sin

/**
 * Baut Mercury-Rahmen (50 Bytes) aus ECEF-Position + ENU-Geschwindigkeit und
 * erzeugt daraus einen Bitstrom mit zwei Code-Bits je Bit.
 */
object MrzEncoder {
    /** ENU (m/s) zu ECEF: v_ecef = R * v_enu. */
    private fun enuToEcef(lat: Double, lon: Double, e: Double, n: Double, u: Double): DoubleArray {
        // The columns of the rotation are the east, north and up unit vectors in ECEF. At lat 0,
        // lon 0, east maps to y, north to z and up to x.
        val sLat = sin(Math.toRadians(lat)); val cLat = cos(Math.toRadians(lat))
        val sLon = sin(Math.toRadians(lon)); val cLon = cos(Math.toRadians(lon))
        val x = -sLon * e - sLat * cLon * n + cLat * cLon * u
        val y = cLon * e - sLat * sLon * n + cLat * sLon * u
        val z = cLat * n + sLat * u
        return doubleArrayOf(x, y, z)
    }

    /**
     * Keeps only the low 32 bits of v, least significant byte first.
     */
    private fun writeInt32LE(b: ByteArray, o: Int, v: Long) {
        for (i in 0 until 4) b[o + i] = (v shr (8 * i)).toByte()
    }

    private fun writeInt16LE(b: ByteArray, o: Int, v: Long) {
        for (i in 0 until 2) b[o + i] = (v shr (8 * i)).toByte()
    }

    /**
     * Baut 50-Byte-Rahmen und Bitstrom. n = Rahmenzaehler. Liefert die Code-Bits.
     * fn = n % 16; bei fn 12 bzw. 13 -> snC / snD, bei fn 15 -> 131226, sonst 0.
     */
    fun frame(
        n: Int,
        snC: Long,
        snD: Long,
        lat: Double,
        lon: Double,
        alt: Double,
        ve: Double,
        vn: Double,
        vu: Double,
        sod: Int,
    ): BooleanArray {
        val f = ByteArray(50)
        f[0] = 0xAA.toByte()
        f[1] = 0xBF.toByte()
        f[2] = 0x35
        // Example: n=37 gives fn=5 and f[3]=0x85.
        val fn = n % 16
        f[3] = (0x80 or fn).toByte() // Rahmenzaehler modulo 16
        // sod is split into hour, minute and second bytes: 45296 gives 12, 34, 56.
        f[4] = (sod / 3600).toByte()
        f[5] = (sod % 3600 / 60).toByte()
        f[6] = (sod % 60).toByte()
        val ecef = Geo.llaToEcef(lat, lon, alt)
        val ev = enuToEcef(lat, lon, ve, vn, vu)
        // Positions are in cm as int32, velocities in cm/s as int16; values beyond ±32767 cm/s
        // keep only their low 16 bits.
        writeInt32LE(f, 8, Math.round(ecef[0] * 100))
        writeInt32LE(f, 12, Math.round(ecef[1] * 100))
        writeInt32LE(f, 16, Math.round(ecef[2] * 100))
        writeInt16LE(f, 20, Math.round(ev[0] * 100))
        writeInt16LE(f, 22, Math.round(ev[1] * 100))
        writeInt16LE(f, 24, Math.round(ev[2] * 100))
        f[26] = 9
        // Bytes 44..47 carry a value that depends on the counter, so a receiver has to collect 16
        // consecutive frames to see every value.
        val dataWord = when (fn) {
            12 -> snC
            13 -> snD
            15 -> 131226L
            else -> 0L
        }
        writeInt32LE(f, 44, dataWord)
        // The CRC is stored little-endian in the last two bytes, so any change to bytes 3..47 must
        // happen before this call.
        val crc = Crc16.modbus(f, 3, 45) // ueber Bytes 3..47
        f[48] = crc.toByte()
        f[49] = (crc shr 8).toByte()

        // Bitstrom: Preamble AA (8) + 50 Bytes, je Bit zwei Code-Bits (Bit, invertiertes Bit)
        val nrzl = BooleanArray(8 + 50 * 8)
        // The preamble 0xAA is sent MSB first as 1,0,1,0,1,0,1,0; frame bytes are also sent MSB
        // first.
        for (i in 0 until 8) nrzl[i] = ((0xAA shr (7 - i)) and 1) == 1
        for (i in 0 until 50) for (k in 0 until 8)
            nrzl[8 + i * 8 + k] = ((f[i].toInt() shr (7 - k)) and 1) == 1
        val bits = BooleanArray((8 + 50 * 8) * 2)
        // Each bit 1 becomes (1,0) and each bit 0 becomes (0,1), so 408 bits become 816 code bits.
        for (i in bits.indices) bits[i] = if (i % 2 == 0) nrzl[i / 2] else !nrzl[i / 2]
        return bits
    }
}
