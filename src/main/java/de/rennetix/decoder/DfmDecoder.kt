/*
 * Decodes DFM frames into SondeFrame values while keeping decoded fields across calls. Each call
 * takes the first bit of every symbol pair. It rejects the frame if too many pairs are equal or if
 * any Hamming nibble cannot be corrected. It then reads the serial number from the configuration
 * block, and each data packet updates one group of fields. A frame is reported only after a fresh
 * altitude packet, once latitude and longitude are known, so a report can combine values taken
 * from earlier frames.
 */
package de.rennetix.decoder

import de.rennetix.model.SondeFrame
import java.time.LocalDateTime
import java.time.ZoneOffset

/**
 * DFM-Decoder. Nach dem 32-Bit-Header folgen Bitpaare je Symbol; daraus werden eine
 * Konfiguration (7 Nibbles) und zwei Datenpakete (je 13 Nibbles) gewonnen, jedes
 * Nibble als Hamming(8,4)-Codewort.
 *
 * ECC je Nibble: korrigiert wird ein Einzelbitfehler; ist das Syndrom keinem Bit
 * zuzuordnen, gilt das Nibble als ungueltig und der Frame wird verworfen.
 */
class DfmDecoder : SondeDecoder {

    override val name = "DFM"
    override val baud = 2500.0
    /**
     * 32 header bits plus 264 symbol pairs give 560; decode reads bits up to index 559.
     */
    override val frameBits = 20 * 14 * 2                     // 560
    override val headerBits = "01100101011001101010010110101010".map { it == '1' }.toBooleanArray()
    /**
     * This becomes true once alignment and the Hamming check pass, even when decode returns null.
     */
    override var lastFrameValid = false
        private set

    // Aus der Sondenkonfiguration.
    private var serial: String? = null
    /**
     * A value of -1 means that half of the serial has not been seen yet; both halves persist
     * across frames.
     */
    private var snHi = -1
    private var snLo = -1

    // Dekodierte Daten, aktualisiert per parsePacket(); nur bei haveAlt wird ein Frame gemeldet.
    private var haveAlt = false
    /**
     * These fields stay NaN until their packet type arrives, and afterwards they keep their last
     * value.
     */
    private var lat = Double.NaN
    private var lon = Double.NaN
    private var alt = Double.NaN
    private var vH = Double.NaN
    private var vV = Double.NaN
    private var dir = Double.NaN
    private var date: LocalDateTime? = null
    private var ms = -1
    private var counter = -1

    override fun decode(bits: BooleanArray, freqMhz: Double, timeNowMs: Long): SondeFrame? {
        lastFrameValid = false

        // Symbole aufteilen: 32 Headerbits, dann 528 Bit als 264 Bitpaare.
        // Mitzaehlen, wie oft beide Bits eines Paares gleich sind
        // (zu viele Gleichheiten = falsche Ausrichtung).
        val symbols = BooleanArray(264)
        // In a correctly aligned pair the two bits differ, so more than 40 equal pairs out of 264
        // point to a wrong offset.
        var similar = 0
        for (i in 0 until 264) {
            val p = 32 + i * 2
            val data = bits[p]
            val safe = bits[p + 1]
            if (data == safe) similar++
            symbols[i] = data
        }
        if (similar > 40) return null

        // Konfiguration: 7 Nibbles mit Hamming decodieren;
        // zwei Datenframes je 13 Nibbles.
        val conf = nibbles(symbols.copyOfRange(0, 7 * 8), 7)
        // Symbols 0-55 hold the configuration and 56-159 and 160-263 hold the two packets, each at
        // 8 interleaved symbols per nibble.
        val dataFrames = listOf(
            nibbles(symbols.copyOfRange(7 * 8, 20 * 8), 13),
            nibbles(symbols.copyOfRange(20 * 8, 33 * 8), 13)
        )

        // Ungueltige Hamming-Nibbles = falsche Ausrichtung.
        if (((conf + dataFrames[0] + dataFrames[1]).count { it < 0 }) > 0) return null
        lastFrameValid = true

        // The configuration is parsed before the packets, so a serial completed in this frame
        // already appears in its report.
        parseConf(conf)
        for (f in dataFrames) parsePacket(f)

        // Frame melden, sobald eine Hoehe dekodiert wurde.
        if (haveAlt && !lat.isNaN() && !lon.isNaN()) {
            // Clearing the flag means that the next report needs a new type-4 packet.
            haveAlt = false
            val ser = serial ?: "unbekannt"
            val dt = date
            // The date has no seconds field, so ms supplies the whole offset within the minute;
            // for example, ms = 12345 adds 12.345 s. Without a date, the receive time is used.
            val ts = if (dt != null) dt.toEpochSecond(ZoneOffset.UTC) * 1000L + (if (ms >= 0) ms else 0) else timeNowMs
            return SondeFrame(
                type = "DFM", id = "DFM-$ser",
                frameNo = counter,
                timeMs = ts, lat = lat, lon = lon, alt = alt,
                vH = vH, vV = vV, heading = dir, sats = -1,
                freqMhz = freqMhz
            )
        }
        return null
    }

    // Konfigurationsblock: Typ in n[0], Seriennummer je nach Typ direkt oder in zwei Haelften.
    private fun parseConf(n: IntArray) {
        val mtype = n[0]
        // For type 6 the six nibbles give the serial in hex; nibbles 1,2,3,4,5,6 give "123456".
        val raw = (n[1] shl 20) or (n[2] shl 16) or (n[3] shl 12) or (n[4] shl 8) or (n[5] shl 4) or n[6]
        when (mtype) {
            6 -> serial = String.format("%X", raw)
            7, 10, 12, 13 -> {      // Seriennummer in zwei Haelften
                val sn4 = (n[2] shl 12) or (n[3] shl 8) or (n[4] shl 4) or n[5]
                // The low bit of n[6] selects the half, and the serial is the decimal of (snHi shl
                // 16) or snLo; snHi = 1 with snLo = 2 gives "65538". Other types leave the serial
                // unchanged.
                if ((n[6] and 1) == 0) snHi = sn4 else snLo = sn4
                if (snHi >= 0 && snLo >= 0) serial = ((snHi.toLong() shl 16) or snLo.toLong()).toString()
            }
        }
    }

    private fun parsePacket(n: IntArray) {
        // The 13 nibbles are expanded MSB-first into 52 bits, and the last nibble, n[12], selects
        // the packet type.
        val nb = BooleanArray(52) { ((n[it / 4] shr (3 - it % 4)) and 1) == 1 }
        when (n[12]) {
            0 -> counter = f(nb, 24, 8).toInt()
            1 -> ms = f(nb, 32, 16).toInt()
            2 -> {
                // This is a signed 32-bit value in units of 1e-7 degrees; a raw value of 525000000
                // gives 52.5.
                lat = s(f(nb, 0, 32), 32) * 1e-7
                vH = s(f(nb, 32, 16), 16) * 1e-2
            }
            3 -> {
                lon = s(f(nb, 0, 32), 32) * 1e-7
                // Unlike the other scaled values, dir is read unsigned.
                dir = f(nb, 32, 16) * 1e-2
            }
            4 -> {
                alt = s(f(nb, 0, 32), 32) * 1e-2
                vV = s(f(nb, 32, 16), 16) * 1e-2
                haveAlt = true
            }
            8 -> {      // GPS-Zeit
                // An impossible date, such as month 0, throws inside runCatching and leaves the
                // previous date in place.
                runCatching {
                    date = LocalDateTime.of(
                        f(nb, 0, 12).toInt(), f(nb, 12, 4).toInt(), f(nb, 16, 5).toInt(),
                        f(nb, 21, 5).toInt(), f(nb, 26, 6).toInt()
                    )
                }
            }
        }
    }
    /**
     * Reads len bits MSB-first as an unsigned value.
     */
    private fun f(b: BooleanArray, off: Int, len: Int): Long {
        var v = 0L; for (i in 0 until len) v = (v shl 1) or (if (b[off + i]) 1L else 0L); return v
    }
    /**
     * Sign-extends a len-bit value; for len 16, 0xFFFF becomes -1.
     */
    private fun s(v: Long, len: Int): Long =
        if ((v and (1L shl (len - 1))) != 0L) v - (1L shl len) else v

    companion object {
        // H-Matrixzeilen (8 Bits) in MSB-Reihenfolge; Syndrom S3 S2 S1 S0 indiziert das zu invertierende Bit.
        val H = arrayOf(
            intArrayOf(0, 1, 1, 1, 1, 0, 0, 0),
            intArrayOf(1, 0, 1, 1, 0, 1, 0, 0),
            intArrayOf(1, 1, 0, 1, 0, 0, 1, 0),
            intArrayOf(1, 1, 1, 0, 0, 0, 0, 1)
        )
        /**
         * These are the columns of H read as S3..S0, so a syndrome equal to HE[k] means that bit k
         * is flipped; column 0 is 0,1,1,1, which gives 7.
         */
        val HE = intArrayOf(7, 11, 13, 14, 8, 4, 2, 1)

        /** Dekodiert count Hamming(8,4)-Codewoerter zu Nibbles (je MSB-first). -1 = nicht korrigierbar. */
        fun nibbles(raw: BooleanArray, count: Int): IntArray {
            // Entschachtelung: raw liegt als [bit*count+nibble] vor, umsortiert nach [nibble*8+bit].
            val bits = BooleanArray(count * 8)
            for (i in 0 until count) {
                // For count = 7, bit 3 of nibble 2 comes from raw[23].
                for (b in 0 until 8) bits[i * 8 + b] = raw[count * b + i]
            }
            val out = IntArray(count)
            for (n in 0 until count) {
                val b = IntArray(8) { if (bits[n * 8 + it]) 1 else 0 }
                // The syndrome is built from H, one row per bit, starting with S3.
                var s = 0
                for (row in 0 until 4) {
                    var v = 0
                    for (c in 0 until 8) v = v xor (H[row][c] and b[c])
                    s = (s shl 1) or v
                }
                val flip = HE.indexOf(s)
                // Syndrome 0 means no error, a syndrome that matches a column flips that bit, and
                // anything else yields -1. The data are bits 0-3.
                out[n] = if (flip < 0 && s != 0) -1 else {
                    if (flip >= 0) b[flip] = b[flip] xor 1
                    (b[0] shl 3) or (b[1] shl 2) or (b[2] shl 1) or b[3]
                }
            }
            return out
        }
    }
}
