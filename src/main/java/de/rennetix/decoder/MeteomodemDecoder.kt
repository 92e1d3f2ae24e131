/*
 * Decodes one Meteomodem M20 or M10 frame, chosen by the constructor flag that sets name, baud and
 * payload length. decode strips the 32 header bits, differentially decodes every second bit into
 * MSB-first bytes, and checks the length byte, the type byte and M10Check. It then passes the
 * bytes to m20Frame or m10Frame, which read big-endian fields and turn GPS week and time into Unix
 * milliseconds through gpsTime. lastFrameValid is cleared on each call and set once the checksum
 * matches, even if the builder later returns null.
 */
package de.rennetix.decoder

import de.rennetix.model.SondeFrame
import kotlin.math.hypot

/**
 * Gemeinsamer Decoder für Meteomodem **M20** und **M10**.
 *
 * Beide nutzen denselben Framing-Algorithmus:
 *  - Header: Bitmuster `10011001100110010100110010011001` (32 Bit).
 *  - Danach folgen je Byte 16 Bits; jedes zweite Bit wird differenziell
 *    decodiert (gleich dem vorherigen Bit → 1).
 *  - Daraus entstehen **n_bytes** Bytes (M20 = 70, M10 = 121). Byte 0 ist die
 *    Rahmenlänge, Byte 1 der Typ; die Prüfsumme ([M10Check]) steht in den
 *    zwei Bytes ab Position Länge − 1.
 *
 * Die eigentliche Telemetrie-Auswertung unterscheidet sich: M20 kodiert
 * Position/Höhe/Geschwindigkeit/GPS-Zeit in einem festen Block, M10 wertet
 * Typ `0x9F` und Typ `0xAF` mit unterschiedlichem Layout aus.
 */
class MeteomodemDecoder(private val m20: Boolean) : SondeDecoder {
    override val name = if (m20) "M20" else "M10"
    override val baud = if (m20) 9600.0 else 9616.0
    private val nBytes = if (m20) 70 else 121
    /**
     * Each byte takes 16 wire bits, so M20 needs 70*16+32 = 1152 bits and M10 121*16+32 = 1968.
     */
    override val frameBits = nBytes * 16 + 32 // Header + Bytes*16 Manchester-Bits
    override val headerBits = "10011001100110010100110010011001".map { it == '1' }.toBooleanArray()

    override var lastFrameValid = false
        private set

    // BE-Lesehilfen
    private fun ByteArray.ub(o: Int) = this[o].toInt() and 0xFF
    private fun ByteArray.u16(o: Int) = (ub(o) shl 8) or ub(o + 1)
    private fun ByteArray.s16(o: Int) = u16(o).toShort().toInt()
    private fun ByteArray.s32(o: Int) = (ub(o) shl 24) or (ub(o + 1) shl 16) or (ub(o + 2) shl 8) or ub(o + 3)

    override fun decode(bits: BooleanArray, freqMhz: Double, timeNowMs: Long): SondeFrame? {
        lastFrameValid = false
        // Header weg, differenziell decodieren.
        val diff = BooleanArray(nBytes * 8)
        // Seeding prev with the inverse of the first sample makes the first decoded bit always 0.
        var prev = !bits[32]
        // A decoded bit is 1 when a sample equals the previous sample, so samples 1,1,0 give
        // 0,1,0.
        for (i in diff.indices) { val b = bits[32 + i * 2]; diff[i] = b == prev; prev = b }
        // MSB-first in Bytes wandeln.
        val raw = ByteArray(nBytes)
        for (i in raw.indices) {
            var v = 0
            for (k in 0 until 8) v = (v shl 1) or if (diff[i * 8 + k]) 1 else 0
            raw[i] = v.toByte()
        }
        // Längenbyte und Typ prüfen.
        val frameLen = raw.ub(0)
        val ident = raw.ub(1)
        // Byte 0 doubles as the frame length: M20 needs 67..69 with type 0x20, and M10 needs
        // 100..120 with type 0x9F or 0xAF.
        val lengthOk = if (m20) (frameLen in 67..69 && ident == 0x20)
        else (frameLen in 100..120 && (ident == 0x9F || ident == 0xAF))
        if (!lengthOk) return null
        // Prüfsumme steht in den zwei Bytes ab Position Länge − 1.
        val crcPos = frameLen - 1
        // A length of 68 compares the checksum against bytes 67 and 68, read big-endian; the guard
        // keeps the second byte inside raw.
        if (frameLen + 1 > nBytes || M10Check.check(raw, crcPos) != raw.u16(crcPos)) return null
        lastFrameValid = true
        return if (m20) m20Frame(raw, freqMhz, timeNowMs) else m10Frame(raw, ident, freqMhz, timeNowMs)
    }

    /**
     * Byte 95 = 0x12, a low nibble of 3 in byte 93 and the little-endian word 0x2005 in bytes
     * 96–97 give 102310005.
     */
    private fun m10Sn(r: ByteArray): String {
        val sn1 = r.ub(95); val sn2 = r.ub(96) or (r.ub(97) shl 8)
        return "%X%02d%X%d%04d".format(
            sn1 shr 4 and 0xF, sn1 and 0xF, r.ub(93) and 0xF, sn2 shr 13 and 7, sn2 and 0x1FFF
        )
    }

    private fun m10Frame(r: ByteArray, ident: Int, freqMhz: Double, timeNowMs: Long): SondeFrame? {
        val lat: Double; val lon: Double; val alt: Double
        val vH: Double; var vD: Double; val vV: Double; val ms: Long
        if (ident == 0x9F) {
            // GPS-Paket
            if (r.ub(2) == 35) return null
            vH = r.s16(4) / 200.0
            vD = r.s16(6) / 200.0
            vV = r.s16(8) / 200.0
            val towMs = r.s32(10).toLong() and 0xFFFFFFFFL
            lat = r.s32(14) / B60B60
            lon = r.s32(18) / B60B60
            alt = r.s32(22) / 1000.0
            ms = gpsTime(r.u16(32), towMs)
        } else {
            // Typ 0xAF
            lat = r.s32(4) / 1e6
            lon = r.s32(8) / 1e6
            // Höhe als vorzeichenbehafteter 24-Bit-Wert in cm
            var aw = ((r.ub(12) shl 16) or (r.ub(13) shl 8) or r.ub(14))
            // Sign extension: 0xFFFF9C becomes −100 cm, which is −1.0 m.
            if (aw and 0x800000 != 0) aw -= 1 shl 24
            alt = aw / 100.0
            vH = r.s16(15) / 100.0
            vD = r.s16(17) / 100.0
            vV = r.s16(19) / 100.0
            // The value is decimal hhmmss, so 123456 gives 12*3600+34*60+56 = 45296 s, which is
            // added to UTC midnight of timeNowMs; a result more than 12 h ahead moves back a day.
            val t = ((r.ub(21) shl 16) or (r.ub(22) shl 8) or r.ub(23)).let {
                (it / 10000) * 3600 + ((it % 10000) / 100) * 60 + it % 100
            }
            ms = (timeNowMs / 86_400_000L * 86_400_000L + t * 1000L)
                .let { if (it > timeNowMs + 12 * 3_600_000L) it - 86_400_000L else it }
        }
        if (lat !in -90.0..90.0 || lon !in -180.0..180.0 || alt < -500 || alt > 50000) return null
        // Heading is the atan2 of the two horizontal components wrapped into 0..360, so −90°
        // becomes 270°. Satellite counts outside 0..32 become −1.
        return SondeFrame(
            type = "M10", id = "M10-${m10Sn(r)}", frameNo = r.ub(98), timeMs = ms,
            lat = lat, lon = lon, alt = alt,
            vH = hypot(vH, vD), vV = vV,
            heading = (Math.toDegrees(kotlin.math.atan2(vH, vD)) + 360) % 360,
            sats = r.ub(30).takeIf { it in 0..32 } ?: -1, freqMhz = freqMhz,
        )
    }

    private fun m20Frame(r: ByteArray, freqMhz: Double, timeNowMs: Long): SondeFrame? {
        // Unsigned 24-bit centimetres, so the altitude is never negative; anything above 50000 m
        // drops the frame.
        val alt = (((r.ub(8) shl 16) or (r.ub(9) shl 8) or r.ub(10)) / 100.0).let { if (it <= 50000) it else null }
            ?: return null
        val vH = r.s16(11) / 100.0
        val vD = r.s16(13) / 100.0
        val vV = r.s16(24) / 100.0
        // 24-bit seconds scaled to milliseconds.
        val towMs = ((r.ub(15) shl 16) or (r.ub(16) shl 8) or r.ub(17)).toLong() * 1000L
        val week = r.u16(26)
        if (week > 4000) return null // ergibt keine gültige Woche
        val lat = r.s32(28) / 1e6
        val lon = r.s32(32) / 1e6
        if (lat !in -90.0..90.0 || lon !in -180.0..180.0) return null
        // Seriennummer aus den Bytes 18–20
        val pkt = (r.ub(20) shl 16) or (r.ub(19) shl 8) or r.ub(18)
        val month = pkt and 0x7F
        val sn = "%d%02d-%d-%d%04d".format(
            month / 12, month % 12 + 1, 1 + ((pkt shr 7) and 0x7), pkt shr 23 and 1, pkt shr 10 and 0x1FFF
        )
        return SondeFrame(
            type = "M20", id = "M20-$sn", frameNo = r.ub(21),
            timeMs = gpsTime(week, towMs), lat = lat, lon = lon, alt = alt,
            vH = hypot(vH, vD), vV = vV,
            heading = (Math.toDegrees(kotlin.math.atan2(vH, vD)) + 360) % 360,
            sats = -1, freqMhz = freqMhz,
        )
    }

    private fun gpsTime(week0: Int, tow: Long): Long {
        var week = week0
        // Weeks below 1500 are raised in 1024-week steps, e.g. 200 → 1224 → 2248.
        while (week < 1500) week += 1024
        // 604800000 ms per week, plus the GPS epoch in Unix milliseconds.
        return week * 604_800_000L + Rs41Decoder.GPS_EPOCH_UNIX_MS + tow - 1000L * Rs41Decoder.LEAP_S
    }

    companion object { const val B60B60 = 1.1930464E07 }
}
