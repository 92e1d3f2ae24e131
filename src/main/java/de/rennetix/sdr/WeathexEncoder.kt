/*
 * Builds a 69-byte frame: a fixed five-byte header, then serial, counter, time, altitude, latitude
 * and longitude packed LSB-first at bit offsets, followed by XOR and sum bytes over bytes 6 to 58.
 * It then unpacks all 552 bits MSB first for the simulator.
 */
package de.rennetix.sdr

/** Encodes a Weathex WXR frame as a bit stream, MSB first. */
object WeathexEncoder {
    private fun idx(p: Int, b: Int) = p + b / 8
    /**
     * Bit i of v goes to bit (b+i)%8 of byte p+(b+i)/8; only ones are ORed in, so fields must land
     * in zeroed bytes.
     */
    private fun setBits(f: ByteArray, p: Int, b: Int, w: Int, v: Long) {
        for (i in 0 until w) if ((v shr i) and 1L == 1L) {
            val bi = b + i; f[idx(p, bi)] = (f[idx(p, bi)].toInt() or (1 shl (bi % 8))).toByte()
        }
    }

    fun frame(serial: Long, counter: Int, lat: Double, lon: Double, alt: Double, sod: Int): BooleanArray {
        val f = ByteArray(69)
        for (i in 0 until 5) f[i] = intArrayOf(0xAA, 0xAA, 0xAA, 0x2D, 0xD4)[i].toByte()
        setBits(f, 6, 0, 32, serial)
        setBits(f, 10, 0, 16, counter.toLong())
        f[12] = 0x02
        // Clock as decimal hhmmss, e.g. sod 45296 → 12·10000 + 34·100 + 56 = 123456.
        val t = (sod / 3600) * 10000L + (sod % 3600) / 60 * 100 + sod % 60
        setBits(f, 13, 0, 24, t)
        setBits(f, 19, 4, 19, Math.round(alt * 10))      // m ×10
        setBits(f, 19, 23, 25, Math.round(lat * 100000))
        setBits(f, 19, 48, 26, Math.round(lon * 100000))
        var x = 0; var s = 0
        for (i in 0 until 53) { x = x xor (f[6 + i].toInt() and 0xFF); s += f[6 + i].toInt() and 0xFF }
        f[59] = x.toByte(); f[60] = s.toByte()
        val nrz = BooleanArray(552)
        for (i in 0 until 552) nrz[i] = (f[i / 8].toInt() shr (7 - i % 8)) and 1 == 1
        return nrz
    }
}
