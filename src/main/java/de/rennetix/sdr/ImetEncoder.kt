/*
 * Builds iMet test frames as a 30-byte record and then as a UART bit stream behind a preamble. The
 * record holds little-endian floats, an offset altitude, the satellite count, the time of day and
 * a CRC-16 over the first 28 bytes.
 */
package de.rennetix.sdr

import de.rennetix.decoder.Crc16

/**
 * Gegenstück zum iMet-Decoder: baut aus Positionsdaten einen 30-Byte-Frame und
 * dessen UART-Bitstrom für Test-Synthese und Replay.
 */
object ImetEncoder {
    private fun putFloat32(v: Float, out: ByteArray, o: Int) {
        val x = java.lang.Float.floatToIntBits(v)
        // Float bits are stored least-significant byte first.
        repeat(4) { out[o + it] = (x shr (8 * it)).toByte() }
    }

    /** 30-Byte-Frame (Rahmenbyte 01, Typ 05, 5 float32-LE, Höhe, Satelliten, Tageszeit, CRC-16) → Bitstrom inkl.
     *  Präambel. alt in m; ve/vn/vu in m/s; sod = Tageszeit in Sekunden. */
    fun frame(lat: Double, lon: Double, alt: Double, ve: Double, vn: Double, vu: Double, sod: Int,
              sats: Int = 10): BooleanArray {
        val h = ByteArray(30)
        h[0] = 0x01; h[1] = 0x05
        putFloat32(lat.toFloat(), h, 2); putFloat32(lon.toFloat(), h, 6)
        // alt 1234.7 gives 6234 = 0x185A, stored low byte first as 5A 18. Values outside 16 bits
        // keep only their low 16 bits.
        val altSc = (5000.0 + alt).toInt()
        h[10] = altSc.toByte(); h[11] = (altSc shr 8).toByte()
        h[12] = sats.toByte()
        putFloat32(ve.toFloat(), h, 13); putFloat32(vn.toFloat(), h, 17); putFloat32(vu.toFloat(), h, 21)
        h[25] = (sod / 3600).toByte(); h[26] = (sod % 3600 / 60).toByte(); h[27] = (sod % 60).toByte()
        // CRC over bytes 0..27 with start value 0x1D0F, stored high byte first, unlike the fields
        // before it.
        val crc = Crc16.generic(0x1D0F, h, 0, 28)
        h[28] = (crc shr 8).toByte(); h[29] = crc.toByte()
        val bits = mutableListOf<Boolean>()
        for (i in 0 until 24) bits.add(true)                        // Präambel 24 x 1
        // Each byte is a 0 start bit, eight data bits LSB first and a 1 stop bit, giving 24 +
        // 30*10 = 324 bits.
        for (b in h) {                                              // UART-8N1
            bits.add(false)
            for (i in 0 until 8) bits.add(((b.toInt() shr i) and 1) == 1)
            bits.add(true)
        }
        return bits.toBooleanArray()
    }
}
