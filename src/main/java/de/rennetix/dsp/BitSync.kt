/*
 * Cuts frames for one SondeDecoder out of an audio stream with no carrier recovery. push keeps a
 * running sum of samples, at averages the audio over half a bit around a time, and scan reads bits
 * as the sign of that average at several sub-bit phases. When the last hdrLen bits match the
 * header or its inverse within maxHeaderErr errors, tryDecode thresholds the whole frame and calls
 * decode. A frame counts as good when decode returns one or sets lastFrameValid; lastEnd and
 * failed, kept in absolute sample indices, stop the same spot from being decoded twice.
 */
package de.rennetix.dsp

import de.rennetix.decoder.FrameDetector
import de.rennetix.decoder.SondeDecoder
import de.rennetix.model.SondeFrame
import java.io.IOException

/**
 * Bitsynchronizer ohne Träger/PLL: Mittelwert des Audios über ein Fenster der
 * Breite sps/2 um jeden Bitzeitpunkt, Header-Korrelation (auch invertiert) über
 * mehrere Phasen; Rahmen zählen nur bei gültiger Prüfsumme des Decoders.
 * Alte Abtastwerte werden per arraycopy verworfen → stabiler Speicher.
 */
class BitSync(
    private val dec: SondeDecoder,
    private val fs: Double,
    private val phases: Int = 8,
    private val maxHeaderErr: Int = 4,
) : FrameDetector {
    override val name get() = dec.name

    private val sps = fs / dec.baud
    private val need = (dec.frameBits * sps * 2).toInt() + 4096
    private val cap = 68 * 1024 + (dec.frameBits * sps * 2).toInt()
    override var framesOk = 0; private set
    override var framesBad = 0; private set
    private var len = 0
    private var base = 0L

    private val buf = FloatArray(cap)
    private val cum = DoubleArray(cap + 1)
    private var lastEnd = Long.MIN_VALUE
    private val failed = HashSet<Long>()

    private val pat = dec.headerBits.fold(0L) { a, b -> (a shl 1) or if (b) 1 else 0 }
    private val hdrLen = dec.headerBits.size
    /**
     * Uses a full mask at 64 bits, since a shift by 64 would wrap around.
     */
    private val hdrMask = if (hdrLen >= 64) -1L else ((1L shl hdrLen) - 1)

    override fun push(x: FloatArray, n: Int) {
        // Same compaction as in AfskDetector: keep the newest samples, advance base and rebuild
        // cum.
        if (len + n > cap) {
            val keep = minOf(need, len)
            val drop = len - keep
            System.arraycopy(buf, drop, buf, 0, keep)
            base += drop; len = keep
            cum[0] = 0.0
            for (i in 0 until keep) cum[i + 1] = cum[i] + buf[i]
        }
        for (k in 0 until n) { buf[len + k] = x[k]; cum[len + k + 1] = cum[len + k] + x[k] }
        len += n
    }

    /**
     * Adds the fraction of sample i past the integer index, so windows can start between samples.
     */
    private fun cumAt(x: Double): Double { val i = kotlin.math.floor(x).toInt(); return cum[i] + (x - i) * buf[i] }
    private fun at(t: Double): Float {
        val a = t - sps * 0.25; val b = t + sps * 0.25
        // Windows that reach past either end of the buffer give 0.
        if (a < 0 || b >= len - 1) return 0f
        return ((cumAt(b) - cumAt(a)) / (b - a)).toFloat()
    }

    @Throws(IOException::class)
    override fun scan(freqMhz: Double, nowMs: Long): List<SondeFrame> {
        val lensamp = dec.frameBits * sps
        val res = ArrayList<SondeFrame>()
        var ph = 0
        while (ph < phases) {
            // The quarter-bit offset keeps the first window from starting before sample 0.
            val t0 = ph * sps / phases + sps * 0.25
            var shift = 0L; var seen = 0
            var d = 0
            while (t0 + d * sps + sps < len) {
                val bit = at(t0 + d * sps) > 0f
                shift = ((shift shl 1) or if (bit) 1 else 0) and hdrMask
                seen++; d++
                if (seen < hdrLen) continue
                val e0 = java.lang.Long.bitCount(pat xor shift)
                // Counts errors against the inverted header; if both counts pass, inverted
                // polarity is chosen.
                val e1 = java.lang.Long.bitCount((shift xor pat.inv()) and hdrMask)
                if (e0 > maxHeaderErr && e1 > maxHeaderErr) continue
                val inv = e1 <= maxHeaderErr
                val hst = t0 + (d - hdrLen) * sps
                val abs = base + hst.toLong()
                if (abs <= lastEnd) continue
                if (hst + lensamp + sps >= len) continue
                // Hits within the same 16 samples share a key.
                val key = abs / 16
                if (key in failed) continue

                val frame = tryDecode(hst, inv, freqMhz, nowMs)
                // A null frame with valid checksums still counts as good and moves lastEnd past
                // it.
                if (frame == null && !dec.lastFrameValid) {
                    failed.add(key); framesBad++; continue
                }
                frame?.let { res.add(it) }
                framesOk++
                lastEnd = base + (hst + lensamp).toLong()
                failed.clear()
            }
            ph++
        }
        if (failed.size > 500) failed.clear()
        return res
    }

    @Throws(IOException::class)
    private fun tryDecode(hst: Double, inv: Boolean, freqMhz: Double, nowMs: Long): SondeFrame? {
        val seg = FloatArray(dec.frameBits)
        // Sampling starts at the header, so the bits passed to decode include it.
        for (j in seg.indices) seg[j] = at(hst + j * sps)
        val sorted = seg.sortedArray()
        // The threshold is the midpoint of the 3rd and 97th percentiles; with 552 bits these are
        // sorted entries 16 and 535.
        val thr = (sorted[(seg.size * 0.03).toInt()] + sorted[(seg.size * 0.97).toInt().coerceAtMost(seg.size - 1)]) / 2
        val bits = BooleanArray(dec.frameBits) { j ->
            var b = seg[j] - thr > 0; if (inv) b = !b; b
        }
        return dec.decode(bits, freqMhz, nowMs)
    }
}
