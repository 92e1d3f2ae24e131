/*
 * Builds Meisei test seconds. Each 12-word subframe becomes six 46-bit blocks behind a 24-bit sync
 * word and is then differential-Manchester coded to 600 bits. The coded start is checked against
 * MeiseiDecoder's headerBits. imsSecond joins four such subframes.
 */
package de.rennetix.sdr

import de.rennetix.decoder.MeiseiBlock
import de.rennetix.decoder.MeiseiDecoder
import de.rennetix.decoder.MeiseiState

/**
 * Gegenstück zu [de.rennetix.decoder.MeiseiDecoder]/[de.rennetix.decoder.MeiseiBlock]: Block mit Prüfsumme,
 * Subframe-Zusammenbau mit Differential-Manchester und Header-Kontrolle, NMEA-Koordinate.
 */
object MeiseiEncoder {
    /**
     * Each word is written MSB first, followed by a bit that is true when its count of one bits is
     * even (0x0003 gives true). The remainder of the 34 bits padded with 12 zeros is appended MSB
     * first, giving 46 bits.
     */
    private fun block(w1: Int, w2: Int): BooleanArray {
        val out = BooleanArray(34)
        fun put(off: Int, value: Int) {
            val bits = BooleanArray(16) { i -> ((value shr (15 - i)) and 1) == 1 }
            for (i in 0..15) out[off + i] = bits[i]
            val parity = bits.count { it }
            out[off + 16] = (parity % 2 == 0)
        }
        put(0, w1); put(17, w2)
        val rem = MeiseiBlock.remainder(out + BooleanArray(12))
        return out + BooleanArray(12) { i -> ((rem shr (11 - i)) and 1) == 1 }
    }

    private fun subframe(isB: Boolean, words: IntArray): BooleanArray {
        val dec = MeiseiDecoder(MeiseiState(), isB)
        val magic = if (isB) 0xFB6230 else 0x049DCE
        // 24 + 6*46 = 300 raw bits, which become 600 after coding.
        val raw = (0..23).map { ((magic shr (23 - it)) and 1) == 1 } +
                (0..5).flatMap { i -> block(words[2 * i], words[2 * i + 1]).toList() }
        val out = BooleanArray(600)
        var prev = false
        // The first half-bit is always the inverse of the current level. A 1 also flips the level
        // for the second half. Starting from false, a 1 gives true,true, and a following 0 gives
        // false,true.
        raw.forEachIndexed { i, bit ->
            val manchester = !prev
            if (bit) prev = !prev          // Differential-Manchester
            out[2 * i] = manchester; out[2 * i + 1] = prev
        }
        // check throws IllegalStateException if the coded start differs from the decoder's header.
        for (i in dec.headerBits.indices) check(dec.headerBits[i] == out[i])
        return out
    }

    /**
     * Whole degrees times 1e6 plus rounded minutes times 1e4, so 48.5 gives 48300000. toInt
     * truncates toward zero, so a negative input yields a negative minute part.
     */
    private fun nmea(deg: Double): Long {
        val d = deg.toInt()
        return d * 1_000_000L + Math.round((deg - d) * 60.0 * 10000.0)
    }

    /** Ein Sekunden-Rahmen aus vier Subframes (abwechselnd Typ A und Typ B). */
    fun imsSecond(counter0: Int, lat: Double, lon: Double, alt: Double, vh: Double, course: Double,
                  vv: Double, sod: Int): BooleanArray {
        // The counter is forced even here, and the third subframe carries base+1.
        val base = counter0 and 0xFFFE
        // Word 10 holds the seconds in milliseconds, and word 11 holds the hour in its high byte
        // and the minute in its low byte.
        val a0 = intArrayOf(base, 0, 0, 0, 0, 0, 0, 0x30C1, 0, 0, sod % 60 * 1000, (sod / 3600 shl 8) or (sod % 3600 / 60))
        // alt 1000 m gives 100000 cm = 0x186A0, so word 5 becomes 0x0186 and word 6 becomes
        // 0xA000.
        val lt = nmea(lat); val ln = nmea(lon); val al = Math.round(alt * 100.0)
        val b0 = intArrayOf(0x3346, (lt shr 16).toInt() and 0xFFFF, lt.toInt() and 0xFFFF, (ln shr 16).toInt() and 0xFFFF, ln.toInt() and 0xFFFF, ((al shr 8) and 0xFFFF).toInt(), ((al and 0xFF) shl 8).toInt(), 0, 0, Math.round(course * 100.0).toInt(), Math.round(194.384 * vh).toInt(), 0)
        val a1 = intArrayOf(base + 1, 0, 0, 0, 0, 0, 0, 0x31C1, 0, 0, 0, 0)
        // Only word 1 is set. Negative results wrap into 16 bits.
        val b1 = IntArray(12) { if (it == 1) Math.round(19.4384 * vv).toInt() and 0xFFFF else 0 }
        // The order is A, B, A, B, for 2400 bits in all.
        return subframe(false, a0) + subframe(true, b0) + subframe(false, a1) + subframe(true, b1)
    }
}
