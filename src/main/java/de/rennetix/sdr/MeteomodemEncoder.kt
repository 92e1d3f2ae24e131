/*
 * Builds M10 or M20 frames as byte buffers holding fixed marker bytes and scaled navigation
 * fields. finish then writes the checksum and expands the buffer into half-bit pairs behind the
 * decoder's header. m10 and m20 differ in buffer size, field offsets and scaling. Both store the
 * frame length in byte 0, which finish uses to place the checksum.
 */
package de.rennetix.sdr

import de.rennetix.decoder.M10Check
import de.rennetix.decoder.MeteomodemDecoder

/**
 * Baut M10/M20-Rahmen, versieht sie mit der M10Check-Pruefsumme und codiert sie
 * hinter den 32 Header-Bits des Decoders mit zwei Halb-Bits je Nutzbit.
 */
object MeteomodemEncoder {
    /**
     * Writes the low n bytes of v big-endian at p..p+n-1 and drops higher bits, so negatives come
     * out in two's complement, e.g. v=-1, n=2 gives FF FF.
     */
    private fun put(
        b: ByteArray,
        p: Int,
        n: Int,
        v: Long,
    ) {
        for (i in 0 until n) b[p + i] = (v shr (8 * (n - 1 - i))).toByte()
    }

    private fun finish(
        buf: ByteArray,
        m20: Boolean,
    ): BooleanArray {
        // tot is read unsigned from byte 0. The checksum is computed with length argument tot-1
        // and written big-endian into bytes tot-1 and tot, so the buffer needs tot+1 bytes (0x64
        // with 0x65, 0x45 with 0x46).
        val tot = buf[0].toInt() and 0xFF
        val crc = M10Check.check(buf, tot - 1)
        buf[tot - 1] = (crc shr 8).toByte()
        buf[tot] = crc.toByte()
        // Nutzbits MSB zuerst; differentiell: 0 wechselt den Pegel, 1 behaelt ihn, je Bit (Pegel, !Pegel)
        val u = BooleanArray(buf.size * 8) { ((buf[it / 8].toInt() shr (7 - it % 8)) and 1) == 1 }
        // The first 32 header bits of a fresh decoder for the chosen model are copied verbatim,
        // without differential coding; headerBits must hold at least 32 entries.
        val hdr = MeteomodemDecoder(m20).headerBits
        val out = BooleanArray(32 + u.size * 2)
        for (i in 0 until 32) out[i] = hdr[i]
        // prev starts low. Example: payload bits 1,0 give pairs (false,true) then (true,false).
        var prev = false
        for (i in u.indices) {
            val b = u[i]
            if (!b) prev = !prev
            out[32 + i * 2] = prev
            out[32 + i * 2 + 1] = !prev
        }
        return out
    }

    /** Grad -> Einheiten von 360/2^32 Grad. */
    const val B60B60 = 11930464.0

    fun m10(
        lat: Double,
        lon: Double,
        alt: Double,
        ve: Double,
        vn: Double,
        vu: Double,
        week: Int,
        towMs: Long,
    ): BooleanArray {
        // The buffer is one byte longer than the length 0x64, so finish can place the checksum's
        // low byte at index 0x64.
        val b = ByteArray(0x65)
        b[0] = 0x64
        b[1] = 0x9F.toByte()
        b[2] = 0x20
        // 1.5 m/s becomes 300, stored as 01 2C.
        put(b, 4, 2, Math.round(ve * 200.0)) // m/s * 200, Big Endian
        put(b, 6, 2, Math.round(vn * 200.0))
        put(b, 8, 2, Math.round(vu * 200.0))
        put(b, 10, 4, towMs)
        put(b, 14, 4, Math.round(lat * B60B60))
        put(b, 18, 4, Math.round(lon * B60B60))
        put(b, 22, 4, Math.round(alt * 1000.0)) // m -> mm
        b[30] = 9
        put(b, 32, 2, week.toLong()) // GPS-Woche
        b[93] = 3
        b[94] = 0
        b[95] = 0x42
        put(b, 96, 2, 9029L)
        b[98] = (towMs / 1000).toByte() // Rahmenzaehler
        return finish(b, false)
    }

    fun m20(
        lat: Double,
        lon: Double,
        alt: Double,
        ve: Double,
        vn: Double,
        vu: Double,
        week: Int,
        towS: Long,
    ): BooleanArray {
        // The layout differs from m10: 3-byte altitude in cm, so 1234.56 m becomes 123456, stored
        // as 01 E2 40.
        val b = ByteArray(0x46)
        b[0] = 0x45
        b[1] = 0x20
        put(b, 8, 3, Math.round(alt * 100.0)) // cm
        put(b, 11, 2, Math.round(ve * 100.0))
        put(b, 13, 2, Math.round(vn * 100.0))
        put(b, 15, 3, towS) // s
        b[18] = 0x2D
        b[19] = 0x41
        b[20] = 0x09
        b[21] = towS.toByte() // Rahmenzaehler
        put(b, 24, 2, Math.round(vu * 100.0))
        put(b, 26, 2, week.toLong())
        // 48.123456 degrees becomes 48123456.
        put(b, 28, 4, Math.round(lat * 1_000_000.0)) // grad * 1e6
        put(b, 32, 4, Math.round(lon * 1_000_000.0))
        return finish(b, true)
    }
}
