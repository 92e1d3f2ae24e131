/*
 * Demodulates a two-tone audio stream into bits and finds frames in it. push appends samples and
 * keeps, for each tone, running sums of the sample times the cosine and sine of that tone, so the
 * tone energy over any sample range takes only two differences. scan slides a bit clock at eight
 * sub-bit phases, matches the header with bitAt and hands each hit to the subclass's parse. base
 * and lastEnd are absolute sample indices, so decoded frames and header spots in failed are not
 * parsed again after the buffer is compacted or in a later scan.
 */
package de.rennetix.dsp

import de.rennetix.decoder.FrameDetector
import de.rennetix.model.SondeFrame
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * AFSK-Demodulator mit flacher Entscheidungszone.
 *
 * Bits werden NICHT an der Mitte genommen, sondern über die Zone
 * [margin, 1 - margin] jedes Bitintervalls integriert: je Ton wird dort die
 * Energie aus laufenden Quadratur-Integratoren bestimmt und Eins- gegen Null-Ton
 * verglichen. Nach einer Header-Korrelation (höchstens maxHdrErr Fehler)
 * dekodiert parse() den Rahmen.
 */
abstract class AfskDetector(
    protected val fs: Double,
    baud: Double,
    private val f1: Double,     // Eins-Ton
    private val f0: Double,     // Null-Ton
    header: String,
    private val maxHdrErr: Int,
    private val bitsAfter: Int,
    private val margin: Double = 0.12,  // 0.5 = schmal; kleiner = breitere Mitte-Zone
) : FrameDetector {

    protected val sps = fs / baud
    private val hdrLen = header.length
    /**
     * Header string of '1'/'0' as bits, first character highest; any other character counts as 0.
     */
    private val pat = header.fold(0L) { a, c -> (a shl 1) or if (c == '1') 1L else 0L }
    private val hdrMask = (1L shl hdrLen) - 1
    private val totalBits = hdrLen + bitsAfter
    /**
     * Samples kept on compaction: two full frame lengths plus 4096.
     */
    private val need = (totalBits * sps * 2).toInt() + 4096
    final override var framesOk = 0; private set
    final override var framesBad = 0; private set

    // Abtastpuffer + kumulative Quadratur-Integratoren (cos/sin pro Ton)
    private val cap = 68 * 1024 + (totalBits * sps * 2).toInt()
    private val x = FloatArray(cap)
    private val c1 = DoubleArray(cap + 1); private val s1 = DoubleArray(cap + 1)
    private val c2 = DoubleArray(cap + 1); private val s2 = DoubleArray(cap + 1)
    private var base = 0L; private var len = 0
    private var lastEnd = Long.MIN_VALUE
    private val failed = HashSet<Long>()

    private val w1 = 2 * PI * f1 / fs
    private val w2 = 2 * PI * f0 / fs
    private var o1c = 1.0; private var o1s = 0.0; private var o2c = 1.0; private var o2s = 0.0
    private val r1c = cos(w1); private val r1s = sin(w1)
    private val r2c = cos(w2); private val r2s = sin(w2)
    /**
     * Sets the oscillators to the phase of absolute sample k, so the phase stays tied to base and
     * not to the buffer position.
     */
    private fun setOsc(k: Long) { o1c = cos(w1 * k); o1s = sin(w1 * k); o2c = cos(w2 * k); o2s = sin(w2 * k) }
    /**
     * Same step as the loop in push, used to rebuild the sums after compaction.
     */
    private fun addCum(i: Int) {
        val v = x[i]
        c1[i + 1] = c1[i] + v * o1c; s1[i + 1] = s1[i] + v * o1s
        c2[i + 1] = c2[i] + v * o2c; s2[i + 1] = s2[i] + v * o2s
        // Rotation mit den alten Werten (vor Update)
        val a1 = o1c; val b1 = o1s; val a2 = o2c; val b2 = o2s
        o1c = a1 * r1c - b1 * r1s; o1s = a1 * r1s + b1 * r1c
        o2c = a2 * r2c - b2 * r2s; o2s = a2 * r2s + b2 * r2c
    }

    override fun push(x: FloatArray, n: Int) {
        // On overflow, keep the newest min(need, len) samples, move base forward by the dropped
        // count and recompute all sums from zero; n must still fit in cap minus the kept samples.
        if (len + n > cap) {
            val keep = minOf(need, len)
            val drop = len - keep
            System.arraycopy(this.x, drop, this.x, 0, keep)
            base += drop; len = keep
            c1[0] = 0.0; s1[0] = 0.0; c2[0] = 0.0; s2[0] = 0.0
            setOsc(base); for (i in 0 until len) addCum(i)
        }
        // The oscillator phase must match the absolute index of the first new sample.
        setOsc(base + len)
        for (i in 0 until n) {
            this.x[len + i] = x[i]
            c1[len + i + 1] = c1[len + i] + x[i] * o1c; s1[len + i + 1] = s1[len + i] + x[i] * o1s
            c2[len + i + 1] = c2[len + i] + x[i] * o2c; s2[len + i + 1] = s2[len + i] + x[i] * o2s
            // Rotation mit ECHTEN alten Werten (vor Update)
            val a1 = o1c; val b1 = o1s; val a2 = o2c; val b2 = o2s
            o1c = a1 * r1c - b1 * r1s; o1s = a1 * r1s + b1 * r1c
            o2c = a2 * r2c - b2 * r2s; o2s = a2 * r2s + b2 * r2c
        }
        len += n
    }

    private fun sq(v: Double) = v * v

    // Bitwert im Intervall [t, t+sps]: Ton-Energie nur über die Mitte-Zone,
    // Eins-Ton gegen Null-Ton.
    protected fun bitAt(t: Double): Boolean {
        // With sps 40 and margin 0.12 the zone runs from t+4.8 to t+35.2, truncated to 4 and 35
        // samples past t; iq must not exceed len.
        val ip = (t + margin * sps).toInt()
        val iq = (t + (1.0 - margin) * sps).toInt()
        val e1 = sq(c1[iq] - c1[ip]) + sq(s1[iq] - s1[ip])
        val e0 = sq(c2[iq] - c2[ip]) + sq(s2[iq] - s2[ip])
        return e1 > e0
    }

    protected abstract fun parse(t: Double, freqMhz: Double, nowMs: Long): Pair<Boolean, SondeFrame?>

    override fun scan(freqMhz: Double, nowMs: Long): List<SondeFrame> {
        val res = ArrayList<SondeFrame>()
        var p = 0
        while (p < 8) {
            val t0 = p * sps / 8.0
            var shift = 0L; var seen = 0
            var k = 0
            // Keeps the end of each bit's zone inside the filled part of the integrators.
            while (t0 + k * sps + sps + 1 < len) {
                val b = bitAt(t0 + k * sps)
                shift = ((shift shl 1) or if (b) 1 else 0) and hdrMask
                seen++; k++
                if (seen >= hdrLen && java.lang.Long.bitCount(pat xor shift) <= maxHdrErr) {
                    val hst = t0 + (k - hdrLen) * sps
                    val abs = base + hst.toLong()
                    // Hits inside an already decoded frame, including hits from other phases, are
                    // skipped.
                    if (abs > lastEnd) {
                        if (hst + (totalBits + 1) * sps + 2 < len) {
                            // Header positions within the same 64 samples share one key in failed.
                            val key = abs / 64
                            if (key !in failed) {
                                // parse gets the position of the first bit after the header; its
                                // frame may be null even when it reports success.
                                val (ok, fr) = parse(t0 + k * sps, freqMhz, nowMs)
                                if (ok) {
                                    framesOk++
                                    lastEnd = base + (hst + totalBits * sps).toLong()
                                    failed.clear(); fr?.let { res.add(it) }
                                } else {
                                    failed.add(key); framesBad++
                                }
                            }
                        }
                    }
                }
            }
            p++
        }
        // Forgets failed spots once more than 500 have built up.
        if (failed.size > 500) failed.clear()
        return res
    }
}
