/*
 * Multiplies blocks of size IQ samples by a Hann window, transforms them, and adds their power
 * into acc with zero frequency moved to the centre. After avg blocks it passes a new dB array to
 * onLine, synchronously inside process. Between blocks, gap − size samples are skipped so that
 * block starts lie gap apart. fill, skip and acc carry over between calls, so blocks may span call
 * boundaries.
 */
package de.rennetix.dsp

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.log10

/**
 * Leistungsspektrum aus dem IQ-Stream: Fensterung + FFT, mehrere Zeilen zeitlich
 * gemittelt, in dB (0 dB = volle Skala), Nullfrequenz in der Mitte.
 */
class SpectrumAnalyzer(
    private val sampleRate: Double,
    val size: Int = 1024,
    linesPerSec: Double = 10.0,
    private val avg: Int = 6,
    private val onLine: (FloatArray) -> Unit,
) {
    private val fft = Fft(size)
    private val win = FloatArray(size) { (0.5 - 0.5 * cos(2 * PI * it / (size - 1))).toFloat() }
    private val re = FloatArray(size)
    private val im = FloatArray(size)
    private val acc = FloatArray(size)
    private var accCount = 0
    private var fill = 0
    private var skip = 0
    /**
     * Example: 2.4e6 samples/s at 10 lines/s with avg 6 gives 40000. The lower bound of size keeps
     * blocks from overlapping.
     */
    private val gap = (sampleRate / linesPerSec / avg).toInt().coerceAtLeast(size)

    fun process(i: FloatArray, q: FloatArray, n: Int) {
        var pos = 0
        while (pos < n) {
            if (skip > 0) { val s = minOf(skip, n - pos); skip -= s; pos += s; continue }
            val nTake = minOf(size - fill, n - pos)
            for (j in 0 until nTake) {
                re[fill + j] = i[pos + j] * win[fill + j]
                im[fill + j] = q[pos + j] * win[fill + j]
            }
            fill += nTake
            pos += nTake
            if (fill == size) {
                fft.transform(re, im)
                for (k in 0 until size) {
                    // With size 1024, bin 0 lands at 512 and bin 512 lands at 0.
                    val p = (k + size / 2) % size     // Nullfrequenz in der Mitte
                    acc[p] += re[k] * re[k] + im[k] * im[k]
                }
                fill = 0; skip = gap - size; accCount++
                if (accCount >= avg) {
                    val db = FloatArray(size)
                    // A full-scale complex tone under the Hann window peaks at magnitude size/2,
                    // so its power size²/4 maps to 0 dB. For size 1024, ref is 262144.
                    val ref = size * size / 4f
                    for (k in 0 until size) {
                        val mean = acc[k] / accCount
                        // The 1e-12 term limits zero power to −120 dB.
                        db[k] = 10f * log10(mean / ref + 1e-12f)   // 0 dB = Sinus volle Skala
                    }
                    // The accumulator is reset before onLine runs, so the callback may keep the
                    // array it receives.
                    acc.fill(0f); accCount = 0
                    onLine(db)
                }
            }
        }
    }
}
