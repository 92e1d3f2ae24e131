/*
 * Checks and unpacks Meisei code blocks. remainder divides the bit sequence by GEN, valid combines
 * that remainder with two parity tests, and word extracts 16 data bits.
 */
package de.rennetix.decoder

/** Meisei block checks: a 12-bit polynomial remainder plus odd parity on two 17-bit halves. */
object MeiseiBlock {

    const val GEN = 0x1539 // generator polynomial

    fun remainder(bits: BooleanArray): Int {
        val top = 0x1000
        val mask = 0xFFF
        var res = 0
        for (bit in bits) {
            res = (res shl 1) or (if (bit) 1 else 0)
            // GEN has bit 12 set, so the XOR clears bit 12 and res stays within 12 bits after
            // every step.
            if (res and top != 0) res = res xor GEN
        }
        return res and mask
    }

    private fun oddOnes(bits: BooleanArray, offset: Int, n: Int): Boolean {
        // offset + n must not exceed bits.size. For a 46-bit block, the two calls cover bits
        // 0..33.
        val ones = bits.sliceArray(offset until offset + n).count { it }
        return ones % 2 == 1
    }

    /** true if block is valid: zero remainder, odd ones in the first 17 bits and in the next 17 bits. */
    fun valid(blk: BooleanArray): Boolean = remainder(blk) == 0 && oddOnes(blk, 0, 17) && oddOnes(blk, 17, 17)

    /** 16 bits starting at [off] as an unsigned word. */
    fun word(blk: BooleanArray, off: Int): Int {
        var v = 0
        // Bits are read most significant first. Offsets 0 and 17 return bits 0..15 and 17..32, so
        // bits 16 and 33 are counted only by the parity checks.
        for (j in 0 until 16) v = (v shl 1) or (if (blk[off + j]) 1 else 0)
        return v
    }
}
