/*
 * Turns one 552-bit demodulated frame into a position report. Bits are packed MSB first into 69
 * bytes, and an XOR byte and an 8-bit sum over the 53 bytes from index 6 are checked. Fields are
 * then read LSB first with bitsOf and scaled. lastFrameValid tells callers whether the checksums
 * passed, even when decode returns null, for example on a frame type other than 0x02.
 */
package de.rennetix.decoder

import de.rennetix.model.SondeFrame
import java.time.LocalDateTime
import java.time.ZoneOffset

class WeathexDecoder : SondeDecoder {
    override val name = "WXR"
    override val baud = 4800.0
    override val frameBits = 552
    override val headerBits: BooleanArray = listOf(0xAA, 0xAA, 0xAA, 0x2D, 0xD4)
        .flatMap { v -> (7 downTo 0).map { (v shr it) and 1 == 1 } }
        .toBooleanArray()

    override var lastFrameValid = false
        private set

    // Liest w Bits ab Bit bitOff (LSB zuerst je Byte) ab Byte startByte.
    private fun bitsOf(b: ByteArray, startByte: Int, bitOff: Int, w: Int): Long {
        var v = 0L
        for (i in 0 until w) {
            val bit = bitOff + i
            if ((b[startByte + bit / 8].toInt() shr (bit % 8)) and 1 == 1) v = v or (1L shl i)
        }
        return v
    }

    override fun decode(bits: BooleanArray, freqMhz: Double, timeNowMs: Long): SondeFrame? {
        lastFrameValid = false
        // Needs at least 552 booleans; bytes 0..4 hold the header.
        val bs = ByteArray(69) { i ->
            var v = 0
            for (b in 0 until 8) v = (v shl 1) or (if (bits[i * 8 + b]) 1 else 0)
            v.toByte()
        }
        var x = 0; var s = 0
        val cs = 53
        // The XOR must equal byte 59 and the low 8 bits of the sum must equal byte 60.
        for (i in 0 until cs) { val b = bs[OFS + i].toInt() and 0xFF; x = x xor b; s += b }
        if (x != (bs[OFS + cs].toInt() and 0xFF)) return null
        if ((s and 0xFF) != (bs[OFS + cs + 1].toInt() and 0xFF)) return null
        lastFrameValid = true
        val ft = bs[12].toInt() and 0xFF
        if (ft != 0x02) return null
        val ser = bitsOf(bs, OFS, 0, 32).toString()
        val counter = bitsOf(bs, 10, 0, 16).toInt()
        // The low 18 bits hold HHMMSS as a decimal, e.g. 123456 gives 12:34:56; 235959 still fits
        // in 18 bits.
        val hms = bitsOf(bs, 13, 0, 24).toInt() and ((1 shl 18) - 1)
        val alt = bitsOf(bs, 19, 4, 19) / 10.0
        val lat = bitsOf(bs, 19, 23, 25) / 100000.0
        val lon = bitsOf(bs, 19, 48, 26) / 100000.0
        // The fields are unsigned, so only the upper bounds can fail.
        if (lat > 90.0 || lon > 180.0 || alt > 50000) return null
        val h = hms / 10000; val mnt = (hms % 10000) / 100; val s2 = hms % 100
        // The time of day is placed on the UTC date of timeNowMs. A result more than 12 h ahead is
        // moved back a day: at 00:30 now, 23:50 becomes yesterday.
        val day = LocalDateTime.ofEpochSecond(timeNowMs / 1000, 0, ZoneOffset.UTC)
            .toLocalDate().atStartOfDay().toEpochSecond(ZoneOffset.UTC)
        var ts = (day + h * 3600 + mnt * 60 + s2) * 1000
        if (ts > timeNowMs + 12 * 3_600_000L) ts -= 86_400_000L
        return SondeFrame(
            type = "WXR", id = "WXR-$ser", frameNo = counter,
            timeMs = ts, lat = lat, lon = lon, alt = alt,
            freqMhz = freqMhz,
        )
    }

    companion object { const val OFS = 6 }
}
