/*
 * Decodes one Meisei frame from 600 raw bits. biphase collapses bit pairs into 300 data bits, the
 * 24-bit header is matched with up to two errors, and six checked blocks yield twelve 16-bit words
 * that go to the shared MeiseiState. An A instance and a B instance sharing one state let it join
 * the two packet kinds. lastFrameValid reports whether the block checks passed, even when the
 * state returns no frame.
 */
package de.rennetix.decoder

import de.rennetix.model.SondeFrame

/** Meisei decoder: biphase framing, block-coded words, A or B packet type per instance. */
class MeiseiDecoder(private val st: MeiseiState, private val isB: Boolean) : SondeDecoder {

    override val name = "Meisei"
    override val baud = 2400.0
    /**
     * 300 data bits × 2 biphase halves gives 600.
     */
    override val frameBits = 300 * 2
    override val headerBits: BooleanArray

    private val hdr = if (isB) 0xFB6230 else 0x049DCE // 24 bits

    init {
        // Biphase-encode the header: each bit starts with a level change, a 1 adds a second one mid-bit.
        val out = BooleanArray(48)
        // same tracks the level of the previous half-bit. A 0 with same = false emits (true,
        // false), a 1 emits an equal pair, and biphase decodes equal pairs as 1.
        var same = false
        for (j in 0 until 24) {
            val diff = !same
            val bit = (hdr shr (23 - j)) and 1 == 1
            if (bit) same = diff
            out[2 * j] = diff; out[2 * j + 1] = same
        }
        headerBits = out
    }

    override var lastFrameValid = false
        private set

    override fun decode(bits: BooleanArray, freqMhz: Double, timeNowMs: Long): SondeFrame? {
        lastFrameValid = false
        // biphase reads indices 0..599, so bits must hold at least 600 entries.
        val d = biphase(bits, 300)
        // Allow at most 2 header bit errors.
        val errs = (0 until 24).count { d[it] != ((hdr shr (23 - it)) and 1 == 1) }
        if (errs > 2) return null
        // 6 blocks of 46 bits (17+17 data + 12 checksum); accept the frame only if all blocks pass.
        val out = IntArray(12)
        for (i in 0 until 6) {
            // Block i spans data bits 24+46i up to 70+46i. The last block, i = 5, covers 254..299.
            val blk = d.copyOfRange(24 + 46 * i, 46 * (i + 1) + 24)
            if (!MeiseiBlock.valid(blk)) return null
            out[2 * i] = MeiseiBlock.word(blk, 0)
            out[2 * i + 1] = MeiseiBlock.word(blk, 17)
        }
        lastFrameValid = true
        // The result can be null even after valid blocks, because the state may still be waiting
        // for the matching packet.
        return if (isB) st.onB(out, freqMhz) else st.onA(out, freqMhz)
    }

    companion object {
        fun biphase(bits: BooleanArray, n: Int): BooleanArray =
            BooleanArray(n) { bits[2 * it] == bits[2 * it + 1] }
    }
}
