/*
 * Assembles one 320-byte frame: 8 unmasked header bytes, a fixed byte at 56, then four
 * CRC-protected blocks starting at byte 57. block writes each block and returns the next offset,
 * and the final filler block is sized from that offset so the frame ends exactly at 320.
 * Afterwards every byte from 8 on is XORed with the decoder's 64-byte mask. bits expands a
 * finished frame LSB first.
 */
package de.rennetix.sdr

import de.rennetix.decoder.Crc16
import de.rennetix.decoder.Geo
import de.rennetix.decoder.Rs41Decoder
import kotlin.math.cos
import kotlin.math.sin

/**
 * Baut einen RS41-Rahmen (320 Byte, ab Byte 8 mit der Decoder-Maske verknuepft):
 * Bloecke 0x79 (Rahmennummer u16 + Seriennummer), 0x7C (GPS-Woche u16 + TOW u32),
 * 0x7B (ECEF X/Y/Z cm, VX/VY/VZ cm/s, Satelliten) und 0x76 als Fuellblock bis zum
 * Ende, jeder Block mit CCITT-Pruefsumme.
 */
object Rs41Encoder {
    /**
     * Little-endian; put32 writes its low half first, so 0x12345678 becomes 78 56 34 12.
     */
    private fun put16(
        b: ByteArray,
        o: Int,
        v: Int,
    ) {
        b[o] = v.toByte()
        b[o + 1] = (v shr 8).toByte()
    }

    private fun put32(
        b: ByteArray,
        o: Int,
        v: Int,
    ) {
        put16(b, o, v and 0xFFFF)
        put16(b, o + 2, v ushr 16)
    }

    /**
     * Each block is laid out as id, length byte, data, then a CRC-CCITT over the data alone,
     * stored little-endian. The result is p+4+size; for example, block 0x79 starting at 57 with 40
     * data bytes ends at 101.
     */
    private fun block(
        f: ByteArray,
        p: Int,
        id: Int,
        data: ByteArray,
    ): Int {
        f[p] = id.toByte()
        f[p + 1] = data.size.toByte()
        System.arraycopy(data, 0, f, p + 2, data.size)
        put16(f, p + 2 + data.size, Crc16.ccitt(f, p + 2, data.size))
        return p + 4 + data.size
    }

    fun frame(
        serial: String,
        frameNo: Int,
        week: Int,
        towMs: Long,
        lat: Double,
        lon: Double,
        alt: Double,
        ve: Double,
        vn: Double,
        vu: Double,
        sats: Int = 11,
    ): ByteArray {
        val f = ByteArray(320)
        // Bytes 8..55 stay zero before masking.
        for (i in 0 until 8) f[i] = Rs41Decoder.HEADER_BYTES[i].toByte()
        f[56] = 0x0F
        var p = 57
        val d79 = ByteArray(40) // 2 + 8 + 30
        put16(d79, 0, frameNo)
        // The serial is padded with NUL to 8 chars and cut to 8; only the low 8 bits of each char
        // are stored.
        val sn = serial.padEnd(8, '\u0000').take(8)
        for (i in sn.indices) d79[2 + i] = sn[i].code.toByte()
        p = block(f, p, 0x79, d79)
        val d7c = ByteArray(21)
        put16(d7c, 0, week)
        put32(d7c, 2, towMs.toInt())
        p = block(f, p, 0x7C, d7c)
        val ecef = Geo.llaToEcef(lat, lon, alt)
        val phi = Math.toRadians(lat)
        val lam = Math.toRadians(lon)
        // This is the same ENU-to-ECEF rotation as MrzEncoder.enuToEcef, with phi and lam as
        // latitude and longitude.
        val vx = -sin(lam) * ve - sin(phi) * cos(lam) * vn + cos(phi) * cos(lam) * vu
        val vy = cos(lam) * ve - sin(phi) * sin(lam) * vn + cos(phi) * sin(lam) * vu
        val vz = cos(phi) * vn + sin(phi) * vu
        val d7b = ByteArray(21)
        put32(d7b, 0, Math.round(ecef[0] * 100).toInt())
        put32(d7b, 4, Math.round(ecef[1] * 100).toInt())
        put32(d7b, 8, Math.round(ecef[2] * 100).toInt())
        put16(d7b, 12, Math.round(vx * 100).toInt())
        put16(d7b, 14, Math.round(vy * 100).toInt())
        put16(d7b, 16, Math.round(vz * 100).toInt())
        d7b[18] = sats.toByte() // Satellitenanzahl
        p = block(f, p, 0x7B, d7b)
        // The blocks end at 101, 126 and 151, so the filler gets 165 bytes. 316-p leaves room for
        // its 4 bytes of id, length and CRC, so p ends at 320.
        p = block(f, p, 0x76, ByteArray(316 - p)) // Fuellblock bis zum Ende
        // Maske ab Byte 8 anwenden
        for (i in 8 until 320) f[i] = (f[i].toInt() xor Rs41Decoder.MASK[(i - 8) % 64]).toByte()
        return f
    }

    /**
     * Each byte is expanded LSB first with no further coding, so 320 bytes give 2560 bits.
     */
    fun bits(frame: ByteArray): BooleanArray {
        val out = BooleanArray(frame.size * 8)
        for (i in out.indices) out[i] = ((frame[i / 8].toInt() shr (i % 8)) and 1) == 1
        return out
    }
}
