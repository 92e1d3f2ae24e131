/*
 * Runs ReceiverEngine's IQ paths end to end. A simulator session is recorded to a file, which is
 * then played back as an IQ file or served by a separate rtl_tcp stub process. Each path passes
 * when the simulated sonde SIM12345 turns up as a track. JUnit builds a fresh instance, and so a
 * fresh engine, for each test.
 */
package de.rennetix.engine

import android.net.Uri
import de.rennetix.model.Observer
import de.rennetix.model.SourceKind
import de.rennetix.sdr.RtlTcpSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.ServerSocket
import kotlin.concurrent.thread

/** IQ recording, its playback from file and through the rtl_tcp stand-in (stubs/RtlTcpServer.java). */
@RunWith(RobolectricTestRunner::class)
class IqPathsTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val engine = ReceiverEngine(ctx)

    /**
     * Polls every 100 ms until the track appears, the engine stops running on its own, or ms
     * elapse; the result only says whether the track exists.
     */
    private fun run(cfg: SourceConfig, ms: Long = 8000): Boolean {
        engine.clearTracks()
        engine.start(cfg, ctx.contentResolver, Observer(48.0, 11.0, 500.0))
        val end = System.currentTimeMillis() + ms
        while (engine.tracks.value["SIM12345"] == null && engine.running.value && System.currentTimeMillis() < end) Thread.sleep(100)
        return engine.tracks.value["SIM12345"] != null
    }

    /** Records about 2.5 s of the simulator while it is decoded. */
    private fun record(): File {
        engine.start(SourceConfig(kind = SourceKind.SIMULATOR), ctx.contentResolver, null)
        engine.startRecording()
        Thread.sleep(2500)
        engine.stop()
        return File(engine.recorder.file.value!!)
    }

    private fun freePort() = ServerSocket(0).use { it.localPort }

    @Test fun recordingWritesTheRawBytes() {
        val f = record()
        assertTrue(f.name.startsWith("iq_404000000Hz_1024000sps_"))
        // The name gives 1,024,000 samples per second, and at two bytes per sample 2.5 s would
        // come to about 5.1 MB, so the bound leaves room for a slow start.
        assertTrue(f.length() > 2_000_000)
        assertEquals(f.length(), engine.recorder.bytes.value)
    }

    @Test fun playbackDecodesTheRecordedSonde() {
        val f = record()
        assertTrue(run(SourceConfig(kind = SourceKind.IQ_FILE, fileUri = Uri.fromFile(f))))
        assertEquals("Empfange: Datei ${f.name}", engine.status.value)
        engine.stop()
    }

    @Test fun rtlTcpStandInServesTheRecording() {
        val f = record()
        val port = freePort()
        val java = File(System.getProperty("java.home"), "bin/java").path
        val server = ProcessBuilder(java, "stubs/RtlTcpServer.java", "$port", f.path).redirectErrorStream(true).start()
        try {
            val lines = server.inputStream.bufferedReader()
            assertTrue(lines.readLine().startsWith("listening on $port"))
            val said = StringBuffer()
            // The rest of the server's output is collected in the background, so its command log
            // can be checked after the engine stops.
            thread(isDaemon = true) { runCatching { lines.forEachLine { said.append(it).append('\n') } } }
            assertTrue(run(SourceConfig(kind = SourceKind.RTL_TCP, port = port, gainTenthDb = 297)))
            engine.stop()
            assertTrue(said.toString(), "command frequency 404000000" in said && "command gain 297" in said)
        } finally { server.destroy() }
    }

    @Test fun rtlTcpErrorsEndInTheStatusLine() {
        val port = freePort()
        // Nothing listens on this port, so no track can arrive and the status line must report the
        // failed connection.
        assertTrue(!run(SourceConfig(kind = SourceKind.RTL_TCP, port = port), 6000))
        assertTrue(engine.status.value, engine.status.value.startsWith("Verbindung fehlgeschlagen"))
        ServerSocket(0).use { srv ->
            thread(isDaemon = true) { srv.accept().getOutputStream().write("HTTP/1.0 200".toByteArray()) }
            // open returns an error text instead of throwing; a peer whose reply starts with HTTP
            // is refused with that header named in the message.
            val err = RtlTcpSource("127.0.0.1", srv.localPort).open(404_000_000L)
            assertEquals("Kein rtl_tcp-Server (Header HTTP)", err)
        }
    }
}
