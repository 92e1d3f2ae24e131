/*
 * The app's start under Robolectric as its host (not a test): MainActivity is created and resumed
 * with its real AppViewModel and AppScreen, receives from the Debug-Simulator for some seconds and
 * prints the status line and the decoded frames the log panel shows. Run with `mvn test -Dtest=Start`.
 */
package de.rennetix

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import de.rennetix.model.SimType
import de.rennetix.model.SourceKind
import de.rennetix.net.SondeHubService
import de.rennetix.net.WindService
import de.rennetix.ui.AppViewModel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h1280dp")
class Start {
    @Test
    fun run() {
        // -Donline=http://127.0.0.1:PORT points the sonde feed and the wind at stubs/OnlineServer.java.
        System.getProperty("online")?.let { SondeHubService.baseUrl = it; WindService.baseUrl = it }
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val vm = ViewModelProvider(act)[AppViewModel::class.java]
        vm.kind = SourceKind.SIMULATOR
        vm.simType = SimType.valueOf(System.getProperty("sim", "RS41"))
        vm.start()
        val end = System.currentTimeMillis() + (System.getProperty("seconds", "8").toLong() * 1000)
        var shown = 0
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
            Thread.sleep(200)
            val rec = vm.engine.recent.value
            if (rec.size != shown) { shown = rec.size; rec.firstOrNull()?.let { println("Frame: $it") } }
        }
        val e = vm.engine
        println("Status: ${e.status.value}  ok=${e.framesOk.value} bad=${e.framesBad.value}  Tracks: ${e.tracks.value.keys}")
        e.debugLines.value.takeLast(5).forEach { println("Log: $it") }
        println("Online: ${vm.onlineStatus()}")
        vm.onlineSondes.forEach { println("Online: ${it.serial} ${it.type} %.4f %.4f".format(it.lat, it.lon)) }
        val v = act.window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        File("target/screenshot.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screenshot.png")
        vm.stop()
    }
}
