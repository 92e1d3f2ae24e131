/*
 * Computes a 16-bit checksum by folding bytes one at a time into a running state. check starts the
 * state at zero and feeds bytes 0 until len through update in order, so the result depends on byte
 * order, and len must not exceed b.size.
 */
package de.rennetix.decoder

/**
 * M10 frame checksum: a 16-bit running state updated once per body byte.
 */
object M10Check {

    /** Checksum over the first [len] bytes of [b]. */
    fun check(b: ByteArray, len: Int): Int {
        var c = 0
        for (i in 0 until len) c = update(c, b[i].toInt() and 0xFF)
        return c
    }

    /** One state step: the old low byte moves up, the new low byte mixes the input byte with the state. */
    fun update(c: Int, b0: Int): Int {
        // Rotates the input byte right by one bit, for example 0x01 becomes 0x80 and 0x02 becomes
        // 0x01.
        val b = (((b0 and 1) shl 7) or (b0 shr 1)) and 0xFF
        val s = (c shr 7) and 0xFF
        // t6 and t7 are XOR parities of alternating low state bits, placed at bits 6 and 7 of t.
        val t6 = (c and 1) xor ((c shr 2) and 1) xor ((c shr 4) and 1)
        val t7 = ((c shr 1) and 1) xor ((c shr 3) and 1) xor ((c shr 5) and 1)
        val t = (t6 shl 6) or (c and 0x3F) or (t7 shl 7)
        return (((c and 0xFF) shl 8) or (s xor ((s shr 2) and 0xFF) xor (b xor ((b shr 2) and 0xFF) xor t))) and 0xFFFF
    }
}
