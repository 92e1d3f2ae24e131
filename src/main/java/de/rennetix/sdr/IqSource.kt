/*
 * Contract for cu8 IQ streams: open tunes the source and returns a diagnosis on failure, read
 * fills a byte buffer until it returns -1, and close releases the source. The tuning, gain and ppm
 * setters do nothing unless a source overrides them.
 */
package de.rennetix.sdr

import java.io.IOException

/** Ein IQ-Strom im cu8-Format (8-bit IQ, abwechselnd i,q). */
abstract class IqSource {
    abstract val label: String
    abstract val sampleRate: Int

    /** Empfohlener Abstand zur Sondenfrequenz [Hz] für die Abstimmung; Standard 0. */
    open val suggestedOffsetHz: Double get() = 0.0

    /** Öffnet + stellt die Quelle auf [centerHz]. Liefert null bei Erfolg, sonst eine Diagnose. */
    abstract fun open(centerHz: Long): String?

    /** cu8-Bytes in [buf] lesen; liefert die Anzahl gelesener Bytes oder -1 bei Strom-Ende. */
    @Throws(IOException::class)
    abstract fun read(buf: ByteArray): Int

    abstract fun close()

    open fun setCenter(hz: Long) {}
    /** null = AGC. */
    open fun setGain(gainTenthDb: Int?) {}
    open fun setPpm(ppm: Int) {}
}
