/*
 * Checks AutoRxUdpSource. A sender stub process sends JSON datagrams to the engine's UDP port, and
 * they must become frames of the track S1234567. parse must accept only payload_summary objects
 * with a callsign and position, filling the missing fields with -1 or NaN.
 */
package de.rennetix.sdr

import de.rennetix.engine.ReceiverEngine
import de.rennetix.engine.SourceConfig
import de.rennetix.model.SourceKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.DatagramSocket

@RunWith(RobolectricTestRunner::class)
class AutoRxUdpTest {
    @Test fun datagramsFromTheSenderStandInBecomeFrames() {
        val ctx = RuntimeEnvironment.getApplication()
        val e = ReceiverEngine(ctx)
        // A socket on port 0 finds a free UDP port; it is closed again before the engine binds it.
        val port = DatagramSocket(0).use { it.localPort }
        e.start(SourceConfig(kind = SourceKind.AUTORX_UDP, udpPort = port), ctx.contentResolver, null)
        val java = File(System.getProperty("java.home"), "bin/java").path
        val sender = ProcessBuilder(java, "stubs/AutoRxSender.java", "$port", "2", "50.0", "8.0").inheritIO().start()
        val end = System.currentTimeMillis() + 15000
        // Waits up to 15 s for two frames; the sender is stopped before the assertions run.
        while (e.recent.value.size < 2 && System.currentTimeMillis() < end) Thread.sleep(100)
        sender.destroy()
        assertEquals("auto_rx: S1234567", e.status.value)
        e.stop()
        val points = e.tracks.value.getValue("S1234567").points
        assertEquals(listOf(1, 2), points.map { it.frameNo })
        assertEquals(50.0, points[0].lat, 1e-6)
        assertEquals(8.0, points[0].lon, 1e-6)
        // The second frame lies further north and higher than the first, so the track really
        // advances.
        assertTrue(points[1].lat > 50.0 && points[1].alt > points[0].alt)
        assertEquals("RS41", points[0].type)
    }

    @Test fun parseRules() {
        val req = """"callsign":"X1","latitude":1.5,"longitude":2.5,"altitude":300"""
        assertNull(AutoRxUdpSource.parse("""{"type":"other",$req}"""))
        assertNull(AutoRxUdpSource.parse("""{"type":"payload_summary","callsign":"X1","latitude":1.5,"altitude":300}"""))
        // Text that is not JSON gives null instead of an exception.
        assertNull(AutoRxUdpSource.parse("not json"))
        val f = AutoRxUdpSource.parse("""{"type":"payload_summary",$req}""")!!
        assertEquals("X1", f.id)
        assertEquals(-1, f.frameNo)
        assertEquals(-1, f.sats)
        assertTrue(f.vH.isNaN() && f.vV.isNaN() && f.heading.isNaN() && f.freqMhz.isNaN() && f.snrDb.isNaN())
        assertEquals(1.5, f.lat, 0.0)
    }
}
