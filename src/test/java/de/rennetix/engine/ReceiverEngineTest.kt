/*
 * Runs an RS41 simulator session through ReceiverEngine with the logger on, then checks the state
 * after stop: the status text, the track near 48/11, the frame counter, the automatically selected
 * sonde and the log file.
 */
package de.rennetix.engine

import de.rennetix.model.Observer
import de.rennetix.model.SimType
import de.rennetix.model.SourceKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ReceiverEngineTest {
    @Test fun simulatorFramesBecomeTracksAndLogRows() {
        val ctx = RuntimeEnvironment.getApplication()
        val e = ReceiverEngine(ctx)
        e.logger.enabled = true
        e.start(SourceConfig(kind = SourceKind.SIMULATOR, simType = SimType.RS41), ctx.contentResolver, Observer(48.0, 11.0, 500.0))
        val end = System.currentTimeMillis() + 8000
        while (e.recent.value.size < 2 && System.currentTimeMillis() < end) Thread.sleep(100)
        assertEquals("Empfange: Simulator RS41", e.status.value)
        e.stop()
        e.logger.enabled = false
        val track = e.tracks.value.getValue("SIM12345")
        assertTrue(track.points.size >= 2)
        assertEquals(48.0, track.last.lat, 0.01)
        assertTrue(e.framesOk.value > 0)
        assertEquals("SIM12345", e.selectedId.value)
        // coerceAtMost(2) turns this into a check for at least two log rows for the sonde, however
        // many more were written.
        assertEquals(2, File(e.logger.path.value!!).readLines().count { ",SIM12345," in it }.coerceAtMost(2))
    }
}
