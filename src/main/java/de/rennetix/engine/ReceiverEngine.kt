/*
 * Runs one receive thread that pulls data from a chosen source and publishes the results as
 * app-wide state flows. For the IQ sources, each read is converted from unsigned byte pairs to
 * floats and passed to the spectrum analyzer, then to the channel (mixer plus decimation), the
 * centering stage and every detector. Every 150 ms the detectors are polled for frames, which
 * onFrame merges into tracks. The auto_rx UDP path skips this DSP chain and hands decoded frames
 * straight to onFrame. start always calls stop first, so only one engine thread exists at a time.
 */
package de.rennetix.engine

import android.content.ContentResolver
import android.content.Context
import de.rennetix.decoder.Decoders
import de.rennetix.dsp.Centering
import de.rennetix.dsp.Channel
import de.rennetix.dsp.SpectrumAnalyzer
import de.rennetix.model.Observer
import de.rennetix.model.SondeFrame
import de.rennetix.model.SourceKind
import de.rennetix.model.Track
import de.rennetix.sdr.AutoRxUdpSource
import de.rennetix.sdr.FileIqSource
import de.rennetix.sdr.IqSource
import de.rennetix.sdr.RtlTcpSource
import de.rennetix.sdr.SimulatorSource
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlin.math.roundToInt

/**
 * Die App-Engine: besitzt Quelle (SDR/Datei/Simulator/auto_rx), Empfangskette, Auto-Scan,
 * Datenlogger und alle App-weiten State-Flows.
 */
class ReceiverEngine(private val ctx: Context) {

    /**
     * Receives every debug message and every accepted frame.
     */
    val logger = DataLogger(ctx)
    val recorder = IqRecorder(ctx)

    /** Spektrum-Linien; bei vollem Puffer werden die ältesten verworfen. */
    private val _lines = MutableSharedFlow<FloatArray>(
        extraBufferCapacity = 32, onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val spectrumLines: SharedFlow<FloatArray> = _lines

    // -------- App-weiter State --------
    val status = MutableStateFlow("Gestoppt")
    /**
     * Loop condition for both receive loops; stop clears it, and each loop's finally block clears
     * it again.
     */
    val running = MutableStateFlow(false)
    /**
     * The default is replaced by the real source rate once the source opens.
     */
    val sampleRate = MutableStateFlow(1_024_000)
    val centerHz = MutableStateFlow(404_000_000L)
    /**
     * The decoded frequency is centerHz plus this offset; updateSnr also centers its search window
     * on it.
     */
    val tuneOffsetHz = MutableStateFlow(0.0)
    /**
     * Stays NaN until the first spectrum line arrives.
     */
    val snrDb = MutableStateFlow(Float.NaN)
    val framesOk = MutableStateFlow(0)
    val framesBad = MutableStateFlow(0)
    val tracks = MutableStateFlow<Map<String, Track>>(emptyMap())
    val recent = MutableStateFlow<List<SondeFrame>>(emptyList())
    val selectedId = MutableStateFlow<String?>(null)
    val observer = MutableStateFlow<Observer?>(null)
    val debugLines = MutableStateFlow<List<String>>(emptyList())
    val autoScan = MutableStateFlow(false)
    val scanStatus = MutableStateFlow("")

    // -------- interne Objekte --------
    private var thread: Thread? = null
    /**
     * Volatile because the engine thread writes these while UI calls such as stop, setCenter and
     * setGain read them.
     */
    @Volatile private var src: IqSource? = null
    @Volatile private var udp: AutoRxUdpSource? = null
    @Volatile private var sim: SimulatorSource? = null
    @Volatile private var channel: Channel? = null
    @Volatile private var lastLine: FloatArray? = null
    @Volatile private var scanner: AutoScanner? = null
    /**
     * The scanner reads this through a lambda, so changes apply without restarting the scan.
     */
    @Volatile var scanBand = true

    // -------- Autoscan --------
    fun setAutoScan(on: Boolean) {
        autoScan.value = on
        if (on) {
            // Each enable builds a fresh scanner with accessors as lambdas, so it sees live values
            // and tunes through tuneOffset and setCenter.
            scanner = AutoScanner(
                { sampleRate.value },
                { centerHz.value },
                { tuneOffset(it) },
                { setCenter(it) },
                { framesOk.value },
                { scanBand },
                { debug(it) }
            )
            debug("Auto-Scan gestartet (Band 400-406 MHz: $scanBand)")
        } else {
            // With scanner null, the analyzer callback stops feeding it lines.
            scanner = null
            scanStatus.value = ""
        }
    }

    // -------- Debug --------
    fun debug(msg: String) {
        logger.debug(msg)
        // Builds a new list on every call and keeps only the newest 5000 entries.
        debugLines.value = (debugLines.value + msg).takeLast(5000)
    }

    // -------- Quelle starten --------
    fun start(cfg: SourceConfig, contentResolver: ContentResolver, obs: Observer?) {
        stop()
        running.value = true
        centerHz.value = cfg.centerHz
        status.value = "Verbinde ..."
        thread = Thread({ runLoop(cfg, contentResolver, obs) }, "sdr-engine").also { it.start() }
    }

    fun stop() {
        running.value = false
        setAutoScan(false)
        // Closing the sources first can release a read that is blocked on a socket or stream; join
        // then waits up to 1.5 s for the thread.
        runCatching { src?.close() }
        runCatching { udp?.close() }
        thread?.interrupt()
        thread?.join(1500)
        thread = null
        recorder.stop()
        status.value = "Gestoppt"
    }

    /** Mixer-Offset relativ zur Mittenfrequenz; stellt den Kanal direkt nach. */
    fun tuneOffset(hz: Double) {
        tuneOffsetHz.value = hz
        // Before the loop builds a channel this is null; the stored value is applied when the
        // channel is created.
        channel?.offsetHz = hz
    }

    fun setCenter(hz: Long) {
        centerHz.value = hz
        // When no source is open, only the state value changes.
        src?.setCenter(hz)
    }

    fun setGain(g: Int?) { src?.setGain(g) }

    fun sendTestFrameNow() {
        // sim is set only when the simulator is the source, so otherwise this request does
        // nothing.
        sim?.sendNow = true
        debug("Testframe angefordert")
    }

    fun startRecording() {
        recorder.start(centerHz.value, sampleRate.value)
        debug("IQ-Aufnahme gestartet: ${recorder.file.value}")
    }

    fun stopRecording() { recorder.stop(); debug("IQ-Aufnahme beendet") }

    fun select(id: String?) { selectedId.value = id }

    fun clearTracks() { tracks.value = emptyMap(); recent.value = emptyList(); selectedId.value = null }

    // -------- Empfangs-Schleife --------
    private fun runLoop(cfg: SourceConfig, cr: ContentResolver, obs: Observer?) {
        try {
            // UDP frames arrive already decoded, so the DSP chain is skipped.
            if (cfg.kind == SourceKind.AUTORX_UDP) { runUdp(cfg); return }

            val source: IqSource = when (cfg.kind) {
                SourceKind.RTL_TCP -> RtlTcpSource(cfg.host, cfg.port)
                // For file input, both fileUri and the opened stream must be non-null, because !!
                // throws otherwise.
                SourceKind.IQ_FILE -> FileIqSource({ cr.openInputStream(cfg.fileUri!!)!! }, cfg.fileRate,
                    (cfg.fileUri?.lastPathSegment ?: "?"))
                else -> SimulatorSource(obs?.lat ?: 48.0, obs?.lon ?: 11.0, cfg.simType, cfg.simNoise)
                    .also { sim = it }
            }
            src = source

            // open returns null on success or an error text; the return still runs the finally
            // block.
            source.open(cfg.centerHz)?.let { err ->
                status.value = err; debug(err); running.value = false; return
            }
            if (cfg.kind == SourceKind.RTL_TCP) {
                source.setGain(cfg.gainTenthDb)
                if (cfg.ppm != 0) source.setPpm(cfg.ppm)
            }
            sampleRate.value = source.sampleRate
            // A nonzero suggested offset overrides the offset the user has set.
            if (source.suggestedOffsetHz != 0.0) tuneOffsetHz.value = source.suggestedOffsetHz
            status.value = "Empfange: ${source.label}"
            debug("Quelle geöffnet: ${source.label}, ${source.sampleRate} S/s, ${cfg.centerHz} Hz")

            // Kanal: Mischer + Dezimierung auf ca. 128 kHz, 14-kHz-Kanalfilter.
            val factor = (source.sampleRate.toDouble() / 128_000).roundToInt().coerceAtLeast(1)
            // Filter length scales with the rate and is forced odd. 1,024,000 gives 101, 2,048,000
            // gives 202, which becomes 203, and 250,000 gives 24, then 25, which is clamped up to
            // 51.
            val taps = (101 * source.sampleRate.toDouble() / 1_024_000).toInt().or(1).coerceIn(51, 801)
            val chan = Channel(source.sampleRate.toDouble(), factor, 14_000.0, taps)
            chan.offsetHz = tuneOffsetHz.value
            channel = chan

            // The detectors run at the decimated output rate, not the source rate.
            val dets = Decoders.detectors(chan.outRate)

            val center = Centering(chan.outRate)
            // This callback runs on the engine thread; tryEmit never blocks and drops the oldest
            // line when the buffer is full.
            val analyzer = SpectrumAnalyzer(source.sampleRate.toDouble()) { line ->
                lastLine = line
                updateSnr(line, source.sampleRate)
                _lines.tryEmit(line)
                scanner?.let { it.onLine(line); scanStatus.value = it.status }
            }

            // 16384 bytes hold 8192 IQ pairs, matching the sizes of re and im.
            val buf = ByteArray(16384)
            val re = FloatArray(8192); val im = FloatArray(8192)     // volle Eingabe-IQ
            // Decimated output can be at most 8192/factor samples, plus a small margin.
            val xb = FloatArray(8192 / factor + 4)                   // dezimiertes IQ
            var lastDbg = System.nanoTime(); var lastScan = lastDbg; var bytesAcc = 0L
            while (running.value && !Thread.currentThread().isInterrupted) {
                val n = source.read(buf)
                // A read of zero or fewer bytes ends the loop, which counts as the source being
                // finished.
                if (n <= 0) { status.value = "Verbindung beendet"; debug("Quelle beendet"); break }
                bytesAcc += n
                // Raw bytes are recorded before conversion.
                if (recorder.active) recorder.write(buf, n)
                // A trailing odd byte is ignored.
                val pairs = n / 2
                for (k in 0 until pairs) {
                    // Maps unsigned bytes 0..255 to about -1..+1; 0 becomes -1, 255 becomes 1, and
                    // 128 becomes about 0.0039.
                    re[k] = (buf[2 * k].toInt() and 0xFF) / 127.5f - 1f
                    im[k] = (buf[2 * k + 1].toInt() and 0xFF) / 127.5f - 1f
                }
                analyzer.process(re, im, pairs)
                // nd is the number of decimated samples written into xb.
                val nd = chan.process(re, im, pairs, xb)
                center.process(xb, nd)
                for (d in dets) d.push(xb, nd)

                val now = System.nanoTime()
                if (now - lastDbg > 5_000_000_000L) {     // alle 5 s ein Lebenszeichen
                    // Bytes over roughly 5 s divided by 5e6 gives decimal MB/s.
                    val mbs = bytesAcc / 5_000_000.0
                    val snr = snrDb.value
                    val snrStr = if (snr.isNaN()) "-" else "%.0f".format(snr)
                    debug("Status: %.2f MB/s, SNR %s dB, OK %d, Fehler %d, Offset %.0f Hz, Frames %d"
                        .format(mbs, snrStr, framesOk.value, framesBad.value, tuneOffsetHz.value, recent.value.size))
                    for (d in dets) if (d.framesOk + d.framesBad > 0)
                        debug("  ${d.name}: ok=${d.framesOk} bad=${d.framesBad}")

                    bytesAcc = 0; lastDbg = now
                }
                // Decoder alle 150 ms abfragen
                if (now - lastScan > 150_000_000L) {
                    lastScan = now
                    // The absolute frequency in Hz is passed to scan in MHz.
                    val freq = centerHz.value.toDouble() + tuneOffsetHz.value
                    for (d in dets) for (f in d.scan(freq / 1e6, System.currentTimeMillis())) onFrame(f)
                    framesOk.value = dets.sumOf { it.framesOk }
                    // Detectors without a single good frame are left out, so noise on unused
                    // decoders does not inflate the error count.
                    framesBad.value = dets.filter { it.framesOk > 0 }.sumOf { it.framesBad }
                }
            }
        } catch (e: InterruptedException) {
            // beendet
        } catch (e: Exception) {
            // Any other failure is shown in the status; finally then releases everything.
            status.value = "Fehler: ${e.message}"
            debug("Fehler: $e")
        } finally {
            // Clearing the references turns setCenter, setGain, tuneOffset and test-frame requests
            // into no-ops until the next start.
            runCatching { src?.close() }
            recorder.stop()
            src = null; sim = null; channel = null; running.value = false
        }
    }

    private fun runUdp(cfg: SourceConfig) {
        val s = AutoRxUdpSource(cfg.udpPort)
        udp = s
        // A non-null result is an error text, and the loop never starts.
        s.open()?.let { status.value = it; running.value = false; return }
        status.value = "Warte auf auto_rx-Pakete (UDP ${cfg.udpPort})"
        try {
            while (running.value && !Thread.currentThread().isInterrupted) {
                // Only non-null packets produce a frame.
                s.next()?.let { status.value = "auto_rx: ${it.id}"; onFrame(it) }
            }
        } catch (e: Exception) {
            status.value = "Fehler: ${e.message}"
            debug("Fehler: $e")
        } finally { s.close(); udp = null; running.value = false }
    }

    /** SNR = Spitze in ±8 kHz um den Mixer-Offset (Zentrum) minus Median je Linie. */
    private fun updateSnr(line: FloatArray, rate: Int) {
        // bw is Hz per bin. With 1,024,000 S/s and 1024 bins, bw is 1000 Hz; at offset 0 the
        // center is bin 512 and half is 8, so bins 504..520 are searched.
        val bw = rate.toDouble() / line.size
        val center = (line.size / 2 + tuneOffsetHz.value / bw).roundToInt()
        val half = (8000.0 / bw).roundToInt().coerceAtLeast(1)
        val a = (center - half).coerceAtLeast(0); val b = (center + half).coerceAtMost(line.size - 1)
        var peak = -200f
        for (k in a..b) if (line[k] > peak) peak = line[k]
        // The median comes from a sorted copy, so the line sent to the flow is unchanged.
        val sorted = line.sortedArray(); val median = sorted[sorted.size / 2]
        snrDb.value = peak - median
    }

    // -------- Frames verarbeiten --------
    private fun onFrame(raw: SondeFrame) {
        // A frame without its own SNR takes the current spectrum SNR, which may still be NaN.
        val f = if (raw.snrDb.isNaN()) raw.copy(snrDb = snrDb.value.toDouble()) else raw
        val cur = tracks.value
        val prev = cur[f.id]
        // A repeat of the last frame number is dropped; negative frame numbers are never treated
        // as duplicates.
        if (prev != null && prev.last.frameNo == f.frameNo && f.frameNo >= 0) return  // doppelt
        // Each accepted frame rebuilds the track with the point appended, and points are never
        // trimmed.
        val newTrack = Track(f.id, f.type, (prev?.points ?: emptyList()) + f)
        tracks.value = cur + (f.id to newTrack)
        // Newest frame first, capped at 500.
        recent.value = (listOf(f) + recent.value).take(500)
        // The selection always follows the latest received sonde.
        selectedId.value = f.id
        logger.log(f)
        debug("RX ${f.type} ${f.id} #${f.frameNo} %.5f %.5f %.0fm".format(f.lat, f.lon, f.alt))
    }
}
