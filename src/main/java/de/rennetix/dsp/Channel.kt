/*
 * Shifts the IQ stream down by offsetHz, low-pass filters it with a Blackman-windowed sinc FIR,
 * keeps every decim-th filter output and turns each kept sample into a frequency from its phase
 * step since the previous one. The oscillator phase, filter history, decimation counter and
 * previous sample all persist between process calls. One instance must therefore see consecutive
 * blocks of one stream in order, and offsetHz is read once per call.
 */
package de.rennetix.dsp

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Kanal-Extraktion: IQ rotieren (NCO), FIR-tiefpassfiltern, dezimieren und FM-demodulieren.
 *
 * Ablauf: rotieren um -offsetHz → Firwin-Lowpass → dezimieren → Quadratur-FM-Demod.
 */
class Channel(
    private val inRate: Double,
    val decim: Int,
    cutoffHz: Double,
    taps: Int = 401,
) {
    /**
     * Example: inRate 2.4e6 with decim 50 gives outRate 48000.
     */
    val outRate = inRate / decim

    // Kann von einem anderen Thread gesetzt werden.
    @Volatile var offsetHz: Double = 0.0

    /**
     * The windowed sinc is centred at m/2, with fc as a fraction of inRate. The case k == 0 takes
     * the limit 2·fc, and the coefficients come out symmetric.
     */
    private val h: FloatArray = run {
        val fc = cutoffHz / inRate
        val m = taps - 1
        val tt = FloatArray(taps) { n ->
            val k = n - m / 2.0
            val sinc = if (k == 0.0) 2.0 * fc else sin(2 * PI * fc * k) / (PI * k)
            val win = 0.42 - 0.5 * cos(2 * PI * n / m) + 0.08 * cos(4 * PI * n / m)
            (sinc * win).toFloat()
        }
        val sum = tt.sum()           // DC-Gain 1
        for (i in tt.indices) tt[i] = tt[i] / sum
        tt
    }
    private val tn = h.size
    /**
     * Each sample is stored at pos and at pos + tn, so the tn samples starting at the oldest one
     * are contiguous.
     */
    private val hr = FloatArray(tn * 2)
    private val hi = FloatArray(tn * 2)
    private var pos = 0

    private var phase = 0.0
    private var dcount = 0
    /**
     * Starting at (1, 0) makes the first discriminator output the angle of the first filtered
     * sample itself.
     */
    private var prevRe = 1f
    private var prevIm = 0f

    fun process(i: FloatArray, q: FloatArray, n: Int, out: FloatArray): Int {
        // Example: offsetHz 10000 at inRate 2.4e6 gives w ≈ -0.0262 rad per sample.
        val w = -2 * PI * offsetHz / inRate
        val cw = cos(w).toFloat(); val sw = sin(w).toFloat()
        // The oscillator is rotated by (cw, sw) each sample instead of calling cos/sin per sample.
        // It is reseeded from phase on every call, which confines the recursion's rounding drift
        // to one block.
        var cph = cos(phase).toFloat(); var sph = sin(phase).toFloat()
        // k converts radians per output sample to Hz. A step of π/2 at outRate 48000 gives 12000
        // Hz.
        val k = (outRate / (2 * PI)).toFloat()
        var o = 0

        for (s in 0 until n) {
            // Trägermischung (NCO).
            val rr = i[s] * cph - q[s] * sph
            val ri = i[s] * sph + q[s] * cph
            val ncr = cph * cw - sph * sw
            sph = sph * cw + cph * sw
            cph = ncr

            // Dezimierende FIR (Ringpuffer, verdoppelt für lineare Indizierung).
            hr[pos] = rr; hi[pos] = ri
            hr[pos + tn] = rr; hi[pos + tn] = ri
            pos++; if (pos == tn) pos = 0
            // The FIR sum is only computed for kept samples. The others are just stored in the
            // ring.
            if (++dcount == decim) {
                dcount = 0
                var ar = 0f; var ai = 0f
                var idx = pos
                for (j in 0 until tn) {
                    ar += h[j] * hr[idx]; ai += h[j] * hi[idx]; idx++
                }
                // Quadratur-Diskriminator: diff = d[n]*conj(d[n-1]).
                val zr = ar * prevRe + ai * prevIm
                val zi = ai * prevRe - ar * prevIm
                // out needs room for every kept sample of this call, about n / decim + 1 values.
                // The return value counts them.
                out[o++] = k * atan2(zi.toDouble(), zr.toDouble()).toFloat()
                prevRe = ar; prevIm = ai
            }
        }
        phase += w * n
        // Kotlin's % keeps the sign of phase, so it stays within (-2π, 2π).
        phase %= 2 * PI
        return o
    }
}
