package de.rennetix.model

/**
 * Eine dekodierte Telemetrie-Zeile.
 * source: Herkunft des Frames, Standard "sdr"
 */
data class SondeFrame(
    val type: String,
    val id: String,
    val frameNo: Int,
    val timeMs: Long,
    val lat: Double,
    val lon: Double,
    val alt: Double,
    val vH: Double = Double.NaN,
    val vV: Double = Double.NaN,
    val heading: Double = Double.NaN,
    val sats: Int = -1,
    val freqMhz: Double = Double.NaN,
    val snrDb: Double = Double.NaN,
    val source: String = "sdr",
)
