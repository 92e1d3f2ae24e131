/*
 * Checks the integrity rules the decoders depend on. It tests three CRC-16 variants on the common
 * check input, and, for RS41, M10 and Meisei frames built by the sdr encoders, that a clean frame
 * decodes and a single flipped bit gets it rejected. Each decoder test flips bits in place, so
 * later decodes in the same test still see the earlier flips.
 */
package de.rennetix.decoder

import de.rennetix.sdr.MeiseiEncoder
import de.rennetix.sdr.MeteomodemEncoder
import de.rennetix.sdr.Rs41Encoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DecoderChecksTest {
    @Test fun crc16CheckValues() {
        // The nine ASCII digits are the usual CRC check input; generic takes its start value as an
        // explicit argument, the other two have theirs built in.
        val d = "123456789".toByteArray()
        assertEquals(0x29B1, Crc16.ccitt(d, 0, 9))
        assertEquals(0xE5CC, Crc16.generic(0x1D0F, d, 0, 9))
        assertEquals(0x4B37, Crc16.modbus(d, 0, 9))
    }

    @Test fun rs41BlockWithBadCrcDropsFrame() {
        val f = Rs41Encoder.frame("T1234567", 7, 2400, 381_600_000L, 48.0, 11.0, 300.0, 1.0, 2.0, 3.0)
        val dec = Rs41Decoder()
        assertEquals("T1234567", dec.decode(Rs41Encoder.bits(f), 404.0, 0L)?.id)
        f[130] = (f[130].toInt() xor 0x10).toByte() // in the position block
        assertNull(dec.decode(Rs41Encoder.bits(f), 404.0, 0L))
    }

    @Test fun m10ChecksumRejectsCorruptedFrame() {
        val bits = MeteomodemEncoder.m10(48.0, 11.0, 300.0, 1.0, 2.0, 3.0, 2400, 381_600_000L).copyOf(1968)
        val dec = MeteomodemDecoder(false)
        assertNotNull(dec.decode(bits, 404.0, 0L))
        assertTrue(dec.lastFrameValid)
        bits[32 + 2 * 200] = !bits[32 + 2 * 200]
        assertNull(dec.decode(bits, 404.0, 0L))
        assertFalse(dec.lastFrameValid)
    }

    @Test fun meiseiHeaderToleranceAndBlockCheck() {
        val bits = MeiseiEncoder.imsSecond(0, 48.0, 11.0, 300.0, 5.0, 72.0, 5.0, 3600).copyOf(600)
        val dec = MeiseiDecoder(MeiseiState(), false)
        // Flipping the second half of a pair flips one data bit.
        fun flip(k: Int) { bits[2 * k + 1] = !bits[2 * k + 1] }
        flip(0); flip(1)
        dec.decode(bits, 404.0, 0L)
        assertTrue("two header errors pass", dec.lastFrameValid)
        flip(2)
        dec.decode(bits, 404.0, 0L)
        assertFalse("three header errors fail", dec.lastFrameValid)
        // Flipping 2 again undoes it, but 0 and 1 stay flipped, so this decode has two tolerated
        // header errors plus one block error, and only the block check can fail it.
        flip(2); flip(30)
        dec.decode(bits, 404.0, 0L)
        assertFalse("one bit error in a block fails", dec.lastFrameValid)
    }
}
