/*
 * Removes slow offsets from audio in place: hi and lo jump to new extremes and otherwise decay
 * toward the signal by alpha = 4/outRate per sample, and each output is the sample minus their
 * midpoint.
 */
package de.rennetix.dsp

/** Folgt Amplitudenausreißern (schnell nach oben) und senkt langsam — Mitte zwischen Tonniveaus. */
class Centering(outRate: Double) {
    private var hi = 0f; private var lo = 0f
    private val alpha = (1.0 / (outRate * 0.25)).toFloat() // Zeitkonstante ~0,25 s

    fun process(x: FloatArray, n: Int) {
        var i = 0
        while (i < n) {
            val v = x[i]
            hi = if (v > hi) v else hi + (v - hi) * alpha   // fast rise
            lo = if (v < lo) v else lo + (v - lo) * alpha   // fast fall
            x[i] = v - (hi + lo) / 2f
            i++
        }
    }
}
