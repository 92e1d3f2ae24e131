/*
 * Defines the interface that audio decoders implement: raw float samples go in through push, and
 * scan, given the tuned frequency and the current time, returns the frames decoded so far.
 */
package de.rennetix.decoder

import de.rennetix.model.SondeFrame

import java.io.IOException

/**
 * Common contract for everything that turns a stream of raw audio into decoded
 * sonde frames. Audio is fed through [push]; [scan] returns the frames found so far.
 */
interface FrameDetector {
    val name: String
    /** Successfully decoded frames so far. */
    val framesOk: Int
    /** Frames that failed to decode so far. */
    val framesBad: Int
    fun push(x: FloatArray, n: Int)
    /**
     * scan may throw IOException, so any caller has to handle or propagate it.
     */
    @Throws(IOException::class)
    fun scan(freqMhz: Double, nowMs: Long): List<SondeFrame>
}
