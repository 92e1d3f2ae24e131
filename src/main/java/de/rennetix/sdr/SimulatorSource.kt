/*
 * Simulates a radiosonde receiver input by producing 8-bit interleaved IQ samples: a carrier at
 * carrierOffsetHz whose frequency is shifted by the bits of an encoded frame, plus Gaussian noise.
 * read drives everything. It paces itself against wall time from open, and once per sampleRate
 * samples, one simulated second, it calls nextFrame, which moves the flight state and asks the
 * type-specific encoder for a fresh Burst. read then steps through the burst bit by bit, turning
 * each bit into an FSK or AFSK frequency deviation, and goes idle once the bits run out. open must
 * be called before paced reads, since it sets the time origin.
 */
package de.rennetix.sdr

import de.rennetix.model.SimType
import java.util.Random
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * Built-in simulator: generates IQ samples of a moving sonde of the chosen type,
 * sending one frame per simulated second on top of a carrier offset.
 */
class SimulatorSource(
    private val startLat: Double,
    private val startLon: Double,
    private val type: SimType = SimType.RS41,
    private val noise: Double = 0.05,
    override val sampleRate: Int = 1024000,
    private val carrierOffsetHz: Double = 100_000.0,
    private val paced: Boolean = true,
) : IqSource() {

    override val label = "Simulator ${type.label}"
    override val suggestedOffsetHz = carrierOffsetHz

    // ---- simulated flight state ----
    private var towMs = 381_600_000L          // GPS time of week (ms)
    private var lat = startLat
    private var lon = startLon
    private var alt = 300.0
    private var frameNo = 0
    private var ascending = true

    // ---- IQ generation state ----
    private var phase = 0.0
    private var tonePhase = 0.0
    private var freqSm = 0.0            // smoothed FM deviation (Hz)
    private var t0 = 0L
    private var produced = 0L           // complex samples delivered so far
    private var nextFrameAtSample = 0L  // emit new position when produced >= this
    private val rnd = Random(42)

    /**
     * Only records the time origin that paced reads measure against; centerHz is not used and the
     * result is always null.
     */
    override fun open(centerHz: Long): String? { t0 = System.nanoTime(); return null }

    /** Advances the simulated flight by one second and encodes the next frame. */
    private fun nextFrame() {
        // The flight climbs while drifting north-east and then descends faster; the horizontal
        // speeds are also passed to the encoders as velocity components.
        val hSpeed = if (ascending) 9.0 else 12.0   // m/s east
        val vNorth = if (ascending) 3.0 else -2.0   // m/s north
        val vSpeed = if (ascending) 5.0 else -9.0
        // Dividing by 111 320 m per degree of latitude turns metres per second into degrees;
        // longitude also divides by cos(lat) because degrees of longitude shrink toward the poles.
        lat += vNorth / 111_320.0
        lon += hSpeed / (111_320.0 * cos(Math.toRadians(lat)))
        alt += vSpeed
        if (ascending && alt > 31_000) { ascending = false }
        // Below 250 m on the way down the flight restarts at the start position and 300 m, so the
        // simulation loops indefinitely.
        if (!ascending && alt < 250) { ascending = true; lat = startLat; lon = startLon; alt = 300.0 }
        towMs += 1_000
        // Seconds of day come from the time of week, for the encoders that take a clock time
        // instead of towMs.
        val sod = ((towMs / 1000) % 86400).toInt()
        frameNo++
        burst = Burst(
            bits = when (type) {
                SimType.RS41 -> Rs41Encoder.bits(
                    Rs41Encoder.frame("SIM12345", frameNo, 2400, towMs, lat, lon, alt,
                        hSpeed, vNorth, vSpeed))
                SimType.DFM -> DfmEncoder.frame(frameNo, 514835L, lat, lon, alt,
                    hypot(hSpeed, vNorth), 72.0, vSpeed, sod)
                SimType.IMET -> ImetEncoder.frame(lat, lon, alt, hSpeed, vNorth, vSpeed, sod)
                SimType.M10 -> MeteomodemEncoder.m10(lat, lon, alt, hSpeed, vNorth, vSpeed, 2400, towMs)
                SimType.M20 -> MeteomodemEncoder.m20(lat, lon, alt, hSpeed, vNorth, vSpeed, 2400, towMs / 1000)
                SimType.MRZ -> MrzEncoder.frame(frameNo, 1234567L, 7654321L, lat, lon, alt,
                    hSpeed, vNorth, vSpeed, sod)
                SimType.IMS100 -> MeiseiEncoder.imsSecond(frameNo * 2, lat, lon, alt,
                    hypot(hSpeed, vNorth), 72.0, vSpeed, sod)
                SimType.WXR -> WeathexEncoder.frame(8_765_432L, frameNo, lat, lon, alt, sod)
                SimType.C50 -> MeteolaborEncoder.burst(true, 123_456L, lat, lon, alt, sod)
                SimType.C34 -> MeteolaborEncoder.burst(false, 123_456L, lat, lon, alt, sod)
            },
            baud = when (type) {
                SimType.M20 -> 9600.0; SimType.IMET -> 1200.0
                SimType.WXR -> 4800.0
                SimType.MRZ -> 2399.0
                SimType.IMS100 -> 2400.0
                SimType.RS41 -> 4800.0
                SimType.DFM -> 2500.0
                SimType.M10 -> 9616.0
                else -> 2400.0
            },
            deviation = when (type) {
                SimType.RS41, SimType.WXR -> 2_400.0
                SimType.DFM, SimType.MRZ, SimType.IMS100 -> 1_500.0
                else -> 3_000.0
            },
            afsk = type == SimType.IMET || type == SimType.C50 || type == SimType.C34,
            toneHi = if (type == SimType.C50 || type == SimType.C34) 3_000.0 else 1_200.0,
            toneLo = if (type == SimType.C50 || type == SimType.C34) 4_800.0 else 2_200.0,
        )
        // Restarts reading at the first bit of the new burst.
        bitPos = 0.0
    }

    private var burst: Burst? = null
    private var bitPos = 0.0

    override fun read(buf: ByteArray): Int {
        val nSamp = buf.size / 2
        if (paced) {
            // This is the time in nanoseconds at which the end of this block is due. If it is
            // ahead of the clock, the call sleeps the difference, at most 200 ms per call, and an
            // interrupt ends the stream with -1.
            val wantedTime = (produced + nSamp).toDouble() / sampleRate * 1e9
            val now = System.nanoTime() - t0
            if (wantedTime > now) try { Thread.sleep(((wantedTime - now) / 1e6).toLong().coerceIn(0, 200)) }
            catch (_: InterruptedException) { return -1 }
        }
        for (n in 0 until nSamp) {
            // A new frame is only started when no burst is still sending, either because a
            // second's worth of samples has passed or because sendNow was set.
            if (burst == null && (produced >= nextFrameAtSample || sendNow)) {
                sendNow = false
                nextFrame()
                nextFrameAtSample = produced + sampleRate   // one position per simulated second
            }
            val b = burst
            val dev: Double
            if (b != null) {
                // Samples per bit, e.g. 1 024 000 / 4800 ≈ 213.3 for RS41, so bitPos advances by
                // about 0.0047 per sample.
                val spb = sampleRate / b.baud
                val bi = bitPos.toInt()
                // Past the last bit the burst ends and this sample is idle.
                if (bi >= b.bits.size) { burst = null }
                else {
                    val bit = b.bits[bi]
                    dev = if (b.afsk) {
                        val f = if (bit) b.toneHi else b.toneLo
                        tonePhase += 2.0 * PI * f / sampleRate
                        if (tonePhase > 2.0 * PI) tonePhase -= 2.0 * PI
                        val toneDev = b.deviation * sin(tonePhase)
                        // The AFSK deviation is used as is, without the FSK lowpass below.
                        freqSm = toneDev
                        toneDev
                    } else (if (bit) b.deviation else -b.deviation)
                    // The smoothing factor 1/(0.45·spb) is about 0.0104 at 213.3 samples per bit,
                    // a time constant of roughly 96 samples, or 0.45 bit.
                    bitPos += 1.0 / spb
                    // lowpass the FSK deviation: instantaneous → smoothed
                    if (!b.afsk) freqSm += (dev - freqSm) * (1.0 / (spb * 0.45))
                }
            }
            // Between bursts the deviation eases back to the bare carrier, shrinking by 1% per
            // sample.
            if (burst == null) freqSm += (0.0 - freqSm) * 0.01   // idle decay toward 0
            phase += 2.0 * PI * (carrierOffsetHz + freqSm) / sampleRate
            if (phase > 2.0 * PI) phase -= 2.0 * PI
            // Amplitude 0.4 leaves headroom for noise; the 127.5 scale and offset map -1..1 onto
            // unsigned bytes 0..255 with clamping, e.g. 0.4 → 178.
            val ii = 0.4 * cos(phase) + noise * rnd.nextGaussian()
            val qq = 0.4 * sin(phase) + noise * rnd.nextGaussian()
            buf[n * 2] = ((ii * 127.5) + 127.5).toInt().coerceIn(0, 255).toByte()
            buf[n * 2 + 1] = ((qq * 127.5) + 127.5).toInt().coerceIn(0, 255).toByte()
        }
        produced += nSamp
        return buf.size
    }

    override fun close() {}

    /**
     * One frame to transmit. Its bits are sent in order at baud, as ±deviation Hz for FSK, or for
     * AFSK as a tone of toneHi or toneLo whose sine is scaled by deviation.
     */
    data class Burst(
        val bits: BooleanArray,
        val baud: Double,
        val deviation: Double,
        val afsk: Boolean = false,
        val toneHi: Double = 2_200.0,   // AFSK tone for bit=1
        val toneLo: Double = 3_000.0,   // AFSK tone for bit=0
    )
    /**
     * Checked on the sample loop; setting it while idle starts the next frame at once, and it is
     * cleared when used.
     */
    @Volatile var sendNow = false
}
