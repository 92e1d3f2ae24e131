/*
 * Performs an unscaled, in-place complex FFT using the e^(-j) sign, with twiddle and bit-reversal
 * tables built once per instance. transform first permutes the input into bit-reversed order, then
 * runs log2(n) butterfly stages of doubling length. n must be a power of two, and both arrays must
 * hold at least n values.
 */
package de.rennetix.dsp

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Radix-2-FFT (Cooley-Tukey), in-place. N muss eine Zweierpotenz sein.
 */
class Fft(val n: Int) {
    private val cT = FloatArray(n / 2) { cos(2 * PI * it / n).toFloat() }
    private val sT = FloatArray(n / 2) { (-sin(2 * PI * it / n)).toFloat() }
    private val rev: IntArray

    init {
        val bits = Integer.numberOfTrailingZeros(n)
        // Reversing all 32 bits and shifting keeps the low bits reversed. For n = 8, index 1 (001)
        // maps to 4 (100) and 3 maps to 6.
        rev = IntArray(n) { Integer.reverse(it) ushr (32 - bits) }
    }

    fun transform(re: FloatArray, im: FloatArray) {
        for (i in 0 until n) {
            val j = rev[i]
            // Swapping only when j > i exchanges each pair once.
            if (j > i) {
                var t = re[i]; re[i] = re[j]; re[j] = t
                t = im[i]; im[i] = im[j]; im[j] = t
            }
        }
        var len = 2
        while (len <= n) {
            val half = len / 2
            // A stage of length len uses every (n/len)-th twiddle. For n = 8 and len = 4, step is
            // 2 and k takes 0 and 2.
            val step = n / len
            var i = 0
            while (i < n) {
                var k = 0
                for (j in i until i + half) {
                    val wr = cT[k]; val wi = sT[k]
                    val ur = re[j]; val ui = im[j]
                    val vr = re[j + half] * wr - im[j + half] * wi
                    val vi = re[j + half] * wi + im[j + half] * wr
                    re[j + half] = ur - vr; im[j + half] = ui - vi
                    re[j] = ur + vr; im[j] = ui + vi
                    k += step
                }
                i += len
            }
            len *= 2
        }
    }
}
