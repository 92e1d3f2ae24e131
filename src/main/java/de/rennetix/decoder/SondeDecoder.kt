/*
 * Contract for every frame decoder: fixed name, baud, frame length and sync header, a decode that
 * turns one frame's bits into a SondeFrame or null, and a lastFrameValid flag.
 */
package de.rennetix.decoder

import de.rennetix.model.SondeFrame
import java.io.IOException

/**
 * Gemeinsame Schnittstelle für alle Rahmen-Decoder.
 *
 * Abstraktion: Ein Decoder nimmt einen Bit-Puffer an, erzeugt entweder eine
 * [SondeFrame] oder `null`.
 */
interface SondeDecoder {
    val name: String
    /**
     * Symbol rate; the decoders here use 2399, 4800, 9600 and 9616.
     */
    val baud: Double
    /** Anzahl Bits in einem Rahmen. */
    val frameBits: Int
    /** Sync-Wort-Bits. */
    val headerBits: BooleanArray
    /** Hatte der letzte [decode]-Aufruf einen gültigen Rahmen? Standardmäßig `false`. */
    val lastFrameValid: Boolean get() = false

    /** Versucht, aus den Bits einen Frame zu bauen. `timeNowMs` = Empfangszeit als Fallback. */
    @Throws(IOException::class)
    fun decode(bits: BooleanArray, freqMhz: Double, timeNowMs: Long): SondeFrame?
}
