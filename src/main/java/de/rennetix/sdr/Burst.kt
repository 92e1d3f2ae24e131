package de.rennetix.sdr

/**
 * Burst-Sicht auf einen Sonden-Frame: Bitfolge mit Baudrate und Hub,
 * optional als Zweiton-AFSK (afsk = true) mit den Tönen toneHi/toneLo.
 */
class Burst(
    val bits: BooleanArray,
    val baud: Double,
    val deviation: Double,
    val afsk: Boolean = false,
    val toneHi: Double = 1200.0,
    val toneLo: Double = 2200.0,
)
