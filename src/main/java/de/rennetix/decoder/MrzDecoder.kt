/*
 * Decodes MRZ frames and keeps the serial parts and the date across calls. decode takes the first
 * bit of each Manchester pair, builds 50 MSB-first bytes, checks Crc16.modbus, and stores a serial
 * word or the date according to the type nibble. Only after both serial words are known does it
 * convert ECEF position and velocity through Geo. It then stamps the frame with the stored date,
 * or with the current UTC date.
 */
package de.rennetix.decoder

import de.rennetix.model.SondeFrame
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import kotlin.math.hypot

/**
 * **MRZ**-Decoder.
 *
 * Frame-Struktur: 50 Bytes, u. a. Typ (Byte 3), UTC-Zeit h/m/s (Bytes 4–6),
 * ECEF-Position (3 × int32 in cm ab Byte 8), ECEF-Geschwindigkeit
 * (3 × int16 in cm/s ab Byte 20), Satelliten (Byte 26), ein Datenwort
 * (Byte 44, Seriennummer-Teil oder Datum TTMMJJ) und CRC-16 (Bytes 48–49).
 *
 * Da Seriennummer und Datum nur sporadisch übertragen werden, ist der Decoder
 * zustandsbehaftet: Erst wenn beide Seriennummer-Teile (0x0C/0x0D) bekannt
 * sind, erzeugt er einen Frame; fehlt das Datum (0x0F), wird das aktuelle
 * UTC-Datum verwendet. Ein bestandener CRC signalisiert zusätzlich
 * [lastFrameValid], auch wenn noch keine Position geliefert wird.
 */
class MrzDecoder : SondeDecoder {
    override val name = "MRZ"
    override val baud = 2399.0
    override val frameBits = 816
    override val headerBits = ("1001".repeat(9) + "10101010").map { it == '1' }.toBooleanArray()

    override var lastFrameValid = false
        private set

    /**
     * Both stay −1 until their block arrives; received words are masked to unsigned, so any stored
     * word passes the check below.
     */
    private var snC = -1L
    private var snD = -1L
    private var date: LocalDate? = null

    private fun ByteArray.ub(o: Int) = this[o].toInt() and 0xFF
    private fun ByteArray.s16(o: Int) = ((ub(o + 1) shl 8) or ub(o)).toShort().toInt()
    private fun ByteArray.s32(o: Int) =
        (ub(o + 3) shl 24) or (ub(o + 2) shl 16) or (ub(o + 1) shl 8) or ub(o)

    override fun decode(bits: BooleanArray, freqMhz: Double, timeNowMs: Long): SondeFrame? {
        lastFrameValid = false
        val ch = BooleanArray(408)
        var invalid = 0
        for (i in ch.indices) {
            val b1 = bits[i * 2]
            // A pair with equal halves counts as a coding error, and the first half is kept either
            // way.
            if (b1 == bits[i * 2 + 1]) invalid++
            ch[i] = b1
        }
        if (invalid > 40) return null // zu viele Manchester-Fehler → zu verrauscht
        val r = ByteArray(50)
        for (i in r.indices) {
            var v = 0
            // Decoded bits 8..407 fill the 50 bytes, so the first eight decoded bits are skipped.
            for (k in 0..7) v = (v shl 1) or if (ch[i * 8 + 8 + k]) 1 else 0
            r[i] = v.toByte()
        }
        val crcRx = r.ub(48) or (r.ub(49) shl 8)
        if (Crc16.modbus(r, 3, 45) != crcRx) return null
        // Set on a CRC match even while serial parts are still missing.
        lastFrameValid = true

        val typ = r.ub(3) and 0xF
        val data = r.s32(44).toLong() and 0xFFFFFFFFL
        when (typ) {
            0x0C -> snC = data
            0x0D -> snD = data
            0x0F -> runCatching {
                // The last two decimal digits plus 2000 give the year, the middle two the month
                // and the leading digits the day. runCatching drops impossible dates and keeps the
                // previous one.
                date = LocalDate.of(2000 + (data % 100).toInt(), ((data / 100) % 100).toInt(), (data / 10000).toInt())
            }
        }
        if (snC < 0 || snD < 0) return null

        val ecef = Triple(r.s32(8) / 100.0, r.s32(12) / 100.0, r.s32(16) / 100.0)
        if (hypot(hypot(ecef.first, ecef.second), ecef.third) < 6e6)
            return null
        val (lat, lon, alt) = Geo.ecefToLla(ecef.first, ecef.second, ecef.third)
        if (alt < -1000 || alt > 80000) return null

        val vel = Triple(r.s16(20) / 100.0, r.s16(22) / 100.0, r.s16(24) / 100.0)
        val (ve, vn, vu) = Geo.enuVelocity(lat, lon, vel.first, vel.second, vel.third)
        // Bytes 12, 34 and 56 give 45296 s, and this value also serves as the frame number.
        val sec = r.ub(4) * 3600 + r.ub(5) * 60 + r.ub(6)
        val d = date ?: LocalDateTime.ofEpochSecond(timeNowMs / 1000, 0, ZoneOffset.UTC).toLocalDate()
        // The timestamp is UTC midnight of that date plus the seconds, in milliseconds. Without a
        // stored date, a result more than 12 h ahead moves back a day.
        val base = d.atStartOfDay().toEpochSecond(ZoneOffset.UTC)
            .let { if (date == null && (it + sec) * 1000 > timeNowMs + 12 * 3_600_000L) it - 86_400 else it }

        return SondeFrame(
            type = "MRZ", id = "MRZ-$snC-$snD", frameNo = sec, timeMs = (base + sec) * 1000,
            lat = lat, lon = lon, alt = alt,
            vH = hypot(ve, vn), vV = vu,
            heading = (Math.toDegrees(kotlin.math.atan2(ve, vn)) + 360) % 360,
            sats = r.ub(26), freqMhz = freqMhz,
        )
    }
}
