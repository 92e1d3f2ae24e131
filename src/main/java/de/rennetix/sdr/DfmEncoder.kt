/*
 * Builds DFM bursts for tests. Each burst is the decoder's 32-bit header followed by three
 * sections. Each section interleaves 8-bit Hamming codewords of nibbles, and every stream bit is
 * sent as the bit followed by its complement. packet fills a 52-bit word and splits it into 13
 * nibbles. frame rotates through three packet pairs and alternates the serial half with cycle
 * parity.
 */
package de.rennetix.sdr

import de.rennetix.decoder.DfmDecoder

/**
 * Gegenstück zu [de.rennetix.decoder.DfmDecoder]: packt einen Positionsblock in einen
 * DFM-Burst (3 Hamming-kodierte Abschnitte + differenzielle Kodierung + Präambel).
 */
object DfmEncoder {
    /**
     * Takes the low four bits of n MSB first as d0..d3 and appends four XOR parity bits. For n=10,
     * d=1010 gives p=1010, so the codeword is 10101010.
     */
    private fun hamming(n: Int): BooleanArray {
        val d = IntArray(4) { (n shr (3 - it)) and 1 }
        val p = intArrayOf(d[1] xor d[2] xor d[3], d[0] xor d[2] xor d[3], d[3] xor d[0] xor d[1], d[1] xor d[0] xor d[2])
        return BooleanArray(8) { if (it < 4) d[it] == 1 else p[it - 4] == 1 }
    }

    private fun section(nib: IntArray): BooleanArray {
        val bits = BooleanArray(nib.size * 8)
        for (i in nib.indices) {
            val h = hamming(nib[i])
            // Bit c of nibble i goes to c*size+i, so all first bits come before all second bits.
            // Seven nibbles give 56 bits and thirteen give 104.
            for (c in 0..7) bits[c * nib.size + i] = h[c]
        }
        return bits
    }

    private class BitWriter {
        val bits = BooleanArray(52)
        fun put(off: Int, w: Int, v: Long) {
            // Writes the low w bits MSB first, so negative values end up as their low w bits in
            // two's complement.
            for (k in 0 until w) bits[off + k] = (v shr (w - 1 - k)) and 1L == 1L
        }
    }

    private fun nibblesOf(w: BitWriter): IntArray {
        val nib = IntArray(13)
        for (i in 0..12) {
            var v = 0
            for (k in 0..3) v = (v shl 1) or (if (w.bits[i * 4 + k]) 1 else 0)
            nib[i] = v
        }
        return nib
    }

    private fun packet(id: Int, lat: Double, lon: Double, alt: Double, vh: Double, dir: Double, vv: Double,
                       ms: Int, counter: Int, y: Int, mo: Int, d: Int, h: Int, mi: Int): IntArray {
        val w = BitWriter()
        // Only ids 0 to 4 and 8 carry data. Any other id leaves bits 0..47 zero. For example, lat
        // 52.5 is stored as 525000000 in bits 0..31.
        when (id) {
            0 -> w.put(24, 8, counter.toLong())
            1 -> w.put(32, 16, ms.toLong())
            2 -> { w.put(0, 32, Math.round(lat * 1e7)); w.put(32, 16, Math.round(vh * 100.0)) }
            3 -> { w.put(0, 32, Math.round(lon * 1e7)); w.put(32, 16, Math.round(dir * 100.0)) }
            4 -> { w.put(0, 32, Math.round(alt * 100.0)); w.put(32, 16, Math.round(vv * 100.0)) }
            // The date fields take 12+4+5+5+6 = 32 bits.
            8 -> { w.put(0, 12, y.toLong()); w.put(12, 4, mo.toLong()); w.put(16, 5, d.toLong()); w.put(21, 5, h.toLong()); w.put(26, 6, mi.toLong()) }
        }
        w.put(48, 4, id.toLong())
        return nibblesOf(w)
    }

    /** Ein DFM-Burst (Bits wie das Demapping sie liefert). idx = laufender Zyklus. */
    fun frame(idx: Int, serial: Long, lat: Double, lon: Double, alt: Double, vh: Double, dir: Double,
              vv: Double, secOfDay: Int): BooleanArray {
        // idx 4 gives 4%3 = 1, which selects packets 2 and 3, and swap 0 selects the upper serial
        // half.
        val (a, b) = listOf(0 to 1, 2 to 3, 4 to 8)[idx % 3]
        val swap = idx and 1
        val serialN = (if (swap == 0) (serial shr 16) and 0xFFFF else serial and 0xFFFF)
        // Seven nibbles: two fixed values, the chosen serial half MSB first, then the swap flag.
        val nib = intArrayOf(10, 12, ((serialN shr 12) and 0xF).toInt(), ((serialN shr 8) and 0xF).toInt(),
                ((serialN shr 4) and 0xF).toInt(), (serialN and 0xF).toInt(), swap)
        // Seconds are sent as milliseconds. For secOfDay 45296 this gives h=12, mi=34 and sec=56,
        // so ms is 56000.
        val sec = secOfDay % 60
        val h = secOfDay / 3600
        val mi = (secOfDay % 3600) / 60
        // Serial-Hälfte wechselt je nach Zyklus-Parität; Zähler = idx and 0xFF
        val strm = section(nib) +
            section(packet(a, lat, lon, alt, vh, dir, vv, sec * 1000, idx and 0xFF, 2026, 12, 13, h, mi)) +
            section(packet(b, lat, lon, alt, vh, dir, vv, sec * 1000, idx and 0xFF, 2026, 12, 13, h, mi))
        // 32 + 2*(56+104+104) = 560 bits.
        val bits = BooleanArray(32 + strm.size * 2)
        // The header comes from DfmDecoder, so the burst always starts with what the decoder
        // searches for.
        val hdr = DfmDecoder().headerBits
        for (i in 0 until 32) bits[i] = hdr[i]
        for (i in strm.indices) { bits[32 + i * 2] = strm[i]; bits[33 + i * 2] = !strm[i] }
        return bits
    }
}
