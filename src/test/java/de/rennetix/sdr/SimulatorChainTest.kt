package de.rennetix.sdr

import de.rennetix.decoder.Decoders
import de.rennetix.dsp.Centering
import de.rennetix.dsp.Channel
import de.rennetix.model.SimType
import de.rennetix.model.SondeFrame
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Each simulated sonde family through the receive chain as ReceiverEngine.runLoop joins it. */
class SimulatorChainTest {
    private fun receive(type: SimType, seconds: Int): List<SondeFrame> {
        val src = SimulatorSource(48.0, 11.0, type, 0.05, paced = false)
        val chan = Channel(src.sampleRate.toDouble(), 8, 14_000.0, 101)
        chan.offsetHz = src.suggestedOffsetHz
        val dets = Decoders.detectors(chan.outRate.toDouble())
        val center = Centering(chan.outRate.toDouble())
        val buf = ByteArray(16384); val re = FloatArray(8192); val im = FloatArray(8192)
        val xb = FloatArray(8192 / 8 + 4)
        val out = ArrayList<SondeFrame>()
        repeat(seconds * src.sampleRate / 8192) { i ->
            src.read(buf)
            for (k in 0 until 8192) {
                re[k] = (buf[2 * k].toInt() and 0xFF) / 127.5f - 1f
                im[k] = (buf[2 * k + 1].toInt() and 0xFF) / 127.5f - 1f
            }
            val nd = chan.process(re, im, 8192, xb)
            center.process(xb, nd)
            for (d in dets) d.push(xb, nd)
            if (i % 16 == 0) for (d in dets) out += d.scan(404.0, 0L)
        }
        for (d in dets) out += d.scan(404.0, 0L)
        return out
    }

    /** Frames of [type] carry the decoder's type and the sent id, lie near 48/11 and count up. */
    private fun check(type: SimType, decoded: String, id: String, seconds: Int = 4, frames: Int = 2) {
        val got = receive(type, seconds).filter { it.id == id }
        // A frame found twice is dropped by the engine's duplicate check.
        val numbers = got.map { it.frameNo }.distinct()
        assertTrue("$type: $numbers", numbers.size >= frames && numbers == numbers.sorted())
        for (f in got) {
            assertEquals(decoded, f.type)
            assertEquals(48.0, f.lat, 0.01)
            assertEquals(11.0, f.lon, 0.01)
        }
    }

    @Test fun rs41() = check(SimType.RS41, "RS41", "SIM12345")
    // A position report needs the packets of three frames.
    @Test fun dfm() = check(SimType.DFM, "DFM", "DFM-514835", seconds = 10)
    @Test fun imet() = check(SimType.IMET, "iMet", "IMET-404000")
    @Test fun meteomodem() {
        check(SimType.M10, "M10", "M10-402321315")
        check(SimType.M20, "M20", "M20-310-3-00592")
    }
    // The serial is sent in two of every sixteen frames.
    @Test fun mrz() = check(SimType.MRZ, "MRZ", "MRZ-1234567-7654321", seconds = 16, frames = 1)
    @Test fun meisei() = check(SimType.IMS100, "Meisei", "IMS100-404000")
    @Test fun weathex() = check(SimType.WXR, "WXR", "WXR-8765432")
    @Test fun meteolabor() {
        check(SimType.C50, "C50", "C50-123456")
        check(SimType.C34, "C34", "C34-123456")
    }
}
