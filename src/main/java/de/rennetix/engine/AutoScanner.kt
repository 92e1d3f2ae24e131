/*
 * Searches for a transmission with a four-state machine driven by onLine. COLLECT sums spectrum
 * lines, and analyze turns their average into up to eight peak offsets. DWELL tunes each offset in
 * turn through setOffset and waits for okCount to rise. A rise locks the scanner; a timeout moves
 * to the next candidate. After the last candidate, advance either steps the center frequency, with
 * SETTLE waiting before collecting again, or just collects again. Offsets already checked at the
 * current center are kept in tried so that repeated analyses skip them.
 */
package de.rennetix.engine

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Automatischer Sondensucher.
 * Eingang: Spektrallinien, die ueber eine Sammelzeit gemittelt werden.
 * Danach Kandidatensuche, Pruefung der Kandidaten nacheinander und
 * optional Weiterschalten der Mittenfrequenz im Band.
 */
class AutoScanner(
    private val rate: () -> Int,
    private val center: () -> Long,
    private val setOffset: (Double) -> Unit,
    private val setCenter: (Long) -> Unit,
    private val okCount: () -> Int,
    private val bandScan: () -> Boolean,
    private val log: (String) -> Unit,
    private val nowNs: () -> Long = { System.nanoTime() },
    private val collectS: Double = 1.5,
    private val dwellS: Double = 6.0,
    private val thresholdDb: Float = 8f,
) {
    private enum class St { COLLECT, DWELL, SETTLE, LOCKED }

    @Volatile var status = "Suche ..."
        private set

    private var state = St.COLLECT
    private var startNs = nowNs()
    private var sums: FloatArray? = null
    private var samples = 0
    private var cands: List<Double> = emptyList()
    private var idx = 0
    private var okAtStart = 0
    private var lastOk = 0
    private var lastOkT = startNs
    // Keys are the center frequency paired with the offset rounded to 5 kHz steps, so
    // near-identical peaks count as one tried candidate.
    private val tried = HashSet<Pair<Long, Int>>()

    private fun sec(from: Long) = (nowNs() - from) / 1e9

    /** Eine Spektrallinie einspeisen. */
    fun onLine(line: FloatArray) {
        when (state) {
            St.COLLECT -> {
                val s = sums ?: FloatArray(line.size).also { sums = it }
                for (i in line.indices) s[i] += line[i]
                samples++
                status = "Suche Aussendung ... (${"%.3f".format(center() / 1e6)} MHz)"
                // Both conditions must hold: at least collectS seconds since startNs and at least
                // six lines, so a slow line rate still gives a usable average.
                if (sec(startNs) >= collectS && samples >= 6) analyze(s)
            }
            St.DWELL -> {
                // Comparing with okAtStart, which is taken when the candidate was tuned, means
                // only frames decoded during this dwell count.
                if (okCount() > okAtStart) {           // Freq passt -> merken
                    state = St.LOCKED
                    lastOk = okCount(); lastOkT = nowNs()
                    status = "Gefunden: ${"%.4f".format((center() + cands[idx]) / 1e6)} MHz"
                    log("Auto-Scan: Signal gefunden bei ${(center() + cands[idx]).roundToInt()} Hz")
                } else if (sec(startNs) >= dwellS) {
                    markTried(cands[idx]); idx++; nextCandidate()
                }
            }
            St.SETTLE -> if (sec(startNs) >= 1.2) restartCollect()
            St.LOCKED -> {
                if (okCount() != lastOk) { lastOk = okCount(); lastOkT = nowNs() }
                // lastOkT moves only when okCount changes, so 45 seconds without a new frame
                // forgets all tried offsets and starts over.
                if (sec(lastOkT) > 45) {               // Signal verschwunden -> neu suchen
                    log("Auto-Scan: Signal verloren, suche neu")
                    tried.clear(); restartCollect()
                }
            }
        }
    }

    private fun restartCollect() {
        state = St.COLLECT; sums = null; samples = 0; startNs = nowNs()
    }

    private fun key(off: Double): Pair<Long, Int> =
        center() to ((off / 5000.0).roundToInt())

    private fun markTried(off: Double) { tried.add(key(off)) }

    private fun analyze(sum: FloatArray) {
        val n = sum.size
        val avg = FloatArray(n) { sum[it] / samples }
        // The median of the averaged bins (the upper middle one for even n) serves as the noise
        // floor.
        val floor = avg.sorted()[n / 2]
        // 3-Punkt-Glaettung, Peaks > Boden + Schwelle, ohne Raender und Mitte
        val sm = FloatArray(n) { i ->
            (avg[(i - 1).coerceAtLeast(0)] + avg[i] + avg[(i + 1).coerceAtMost(n - 1)]) / 3f
        }
        val margin = n / 20
        // Example: rate 2,048,000 and 2048 bins give 1000 Hz per bin, so bin 1124 becomes offset
        // +100,000 Hz. The outer 102 bins on each side and bins 1020 to 1028 are skipped.
        val binHz = rate().toDouble() / n
        val cand = ArrayList<Pair<Float, Int>>()   // (dB, Bin)
        for (i in margin until n - margin) {
            if (abs(i - n / 2) <= 4) continue
            val v = sm[i]
            if (v - floor >= thresholdDb && v >= sm[i - 1] && v >= sm[i + 1]) cand.add(v to i)
        }
        cand.sortByDescending { it.first }
        // min. 12 kHz Abstand, max 8
        val chosen = ArrayList<Double>()           // Offsets in Hz
        for ((_, i) in cand) {
            val off = (i - n / 2) * binHz
            if (chosen.none { abs(it - off) < 12000.0 }) chosen.add(off)
            if (chosen.size >= 8) break
        }
        var list = chosen.filter { key(it) !in tried }
        // With band scanning off, a fully tried list is retried from scratch; with it on, an empty
        // list moves on to the next center instead.
        if (list.isEmpty() && chosen.isNotEmpty() && !bandScan()) {
            tried.clear(); list = chosen           // alle geprueft -> nochmal
        }
        log("Auto-Scan @${center()} Hz: ${chosen.size} Kandidaten, Rauschen ${"%.0f".format(floor)} dB")
        if (list.isEmpty()) { advance(); return }
        cands = list; idx = 0; nextCandidate()
    }

    private fun nextCandidate() {
        if (idx >= cands.size) { advance(); return }
        val off = cands[idx]
        setOffset(off)
        okAtStart = okCount()
        startNs = nowNs(); state = St.DWELL
        status = "Prüfe ${"%.4f".format((center() + off) / 1e6)} MHz (${idx + 1}/${cands.size})"
        log("Auto-Scan: prüfe ${(center() + off).roundToInt()} Hz")
    }

    private fun advance() {
        if (bandScan()) {
            val grid = 800_000L; val start = 400_400_000L
            var nf = center() + grid
            // Steps by 800 kHz and wraps: center 405,200,000 gives 406,000,000, which is above the
            // 405,700,000 limit, so it returns to 400,400,000.
            if (nf > start + 5_300_000L || nf < start - 100_000L) nf = start
            setCenter(nf); tried.clear()
            state = St.SETTLE; startNs = nowNs(); sums = null; samples = 0
            status = "Wechsle auf ${"%.3f".format(nf / 1e6)} MHz"
        } else restartCollect()
    }
}
