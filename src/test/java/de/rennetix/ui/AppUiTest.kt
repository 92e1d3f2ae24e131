/*
 * Runs MainActivity with its real AppViewModel under Robolectric and checks each feature by acting
 * on the merged Compose semantics tree, then reading results from the ViewModel, its engine and
 * the visible texts. open() starts collecting Compose root views and clears the ViewModel
 * factory's static instance before launching, and close() destroys the activity and drains the
 * main looper. Each step invokes a semantics action and then idle(), which flushes snapshot
 * changes, advances the looper and lays the roots out again, so the next lookup sees the new tree.
 * launch() recreates the activity mid-test to check what is restored, and waitFor() lets real time
 * pass for work on other threads or the network.
 */
package de.rennetix.ui

import android.Manifest
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import de.rennetix.MainActivity
import de.rennetix.model.SourceKind
import de.rennetix.net.SondeHubService
import de.rennetix.net.WindService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import java.time.Duration
import kotlin.math.cos
import kotlin.math.sin

/** The running app: MainActivity with its real AppViewModel, driven through the screen's semantics. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h1280dp")
@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
class AppUiTest {
    /**
     * Roots of earlier launches stay in this list after their activity is destroyed, so every
     * reader keeps only those still attached to a window.
     */
    private val roots = ArrayList<ViewRootForTest>()
    private lateinit var act: MainActivity
    /**
     * Looked up on each access, so after launch() it yields the new activity's ViewModel, not the
     * destroyed one's.
     */
    private val vm get() = ViewModelProvider(act)[AppViewModel::class.java]

    private val started = ArrayList<ActivityController<MainActivity>>()

    private fun launch() {
        // Tearing down the previous activity first leaves one live activity, so any state seen
        // after launch() was restored by the new one rather than kept in the old one.
        started.forEach { it.pause().stop().destroy() }
        started.clear()
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // its content exists for idle() to lay out.
        started += Robolectric.buildActivity(MainActivity::class.java).setup()
        act = started.last().get()
        idle()
    }

    @Before fun open() {
        // Set before launch(), or the first activity's root would never be collected and nodes()
        // would find nothing.
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        // ViewModelProvider keeps the first Application in a static factory, but each test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        launch()
    }

    /** Nothing may stay queued on the main looper at the end, or Compose's shared dispatcher stalls in the next test. */
    @After fun close() {
        started.forEach { it.pause().stop().destroy() }
        idle()
        // Unlike idleFor, this also runs tasks posted with a delay further ahead than any idle
        // window.
        shadowOf(Looper.getMainLooper()).runToEndOfTasks()
        ViewRootForTest.onViewCreatedCallback = null
    }

    /** Like Compose's own test rule: send snapshot changes, run the looper, then measure and lay out the screen. */
    private fun idle(ms: Long = 300) {
        // Writes made outside composition, such as the tests' direct assignments to vm fields,
        // reach the UI only once they are applied here.
        Snapshot.sendApplyNotifications()
        // The looper's clock moves only here, and only by ms, so time-driven UI such as the trial
        // countdown advances only as far as the tests idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        roots.filter { it.view.isAttachedToWindow }.forEach { it.measureAndLayoutForTest() }
    }

    /**
     * Walks each attached root depth-first, parents before children, so firstOrNull and last pick
     * by tree order.
     */
    private fun nodes(): List<SemanticsNode> = roots.filter { it.view.isAttachedToWindow }.flatMap { r ->
        val out = ArrayList<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        walk(r.semanticsOwner.rootSemanticsNode)
        out
    }

    /**
     * A node whose Text is [Lat] and whose field content is 48,5 reads "Lat 48,5"; a node with
     * neither reads as the empty string. Field lookups therefore match with contains.
     */
    private val SemanticsNode.text get() = (config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") ?: "") +
        (config.getOrNull(SemanticsProperties.EditableText)?.let { " $it" } ?: "")
    /**
     * An exact match wins over a substring match, so "Log" finds a node reading exactly Log before
     * the title "≡ Log / table". On failure the message lists text/toggle pairs longer than five
     * characters. That drops nodes with neither text nor toggle state, since those read "/null".
     */
    private fun node(text: String) = nodes().firstOrNull { it.text == text } ?: nodes().firstOrNull { text in it.text }
        ?: error("no '$text' in " + nodes().map { it.text + "/" + it.config.getOrNull(SemanticsProperties.ToggleableState) }.filter { it.length > 5 })
    private fun shows(text: String) = nodes().any { text in it.text }
    /**
     * Invokes the click lambda directly, without a touch, so no hit testing is involved.
     */
    private fun click(n: SemanticsNode) { n.config[SemanticsActions.OnClick].action!!.invoke(); idle() }
    /**
     * Prefers a clickable node whose whole text is the label. Otherwise node() may return one
     * without OnClick, and reading that action then throws.
     */
    private fun click(text: String) = click(nodes().firstOrNull { it.text == text && SemanticsActions.OnClick in it.config } ?: node(text))
    private fun type(label: String, value: String) {
        // Takes the first editable node whose text contains label; SetText below replaces the
        // whole content rather than appending to it.
        val field = nodes().first { SemanticsProperties.EditableText in it.config && label in it.text }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value)); idle()
    }
    /** Lets real time pass (engine thread, network) while the main looper runs, until [done] or [ms] ran out. */
    private fun waitFor(ms: Long, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        // Each round sleeps 100 ms of wall time for other threads, then advances the looper by 100
        // ms so that results they posted reach the screen.
        while (!done() && System.currentTimeMillis() < end) { Thread.sleep(100); idle(100) }
        // Checked once more so that a condition met during the last round still counts.
        return done()
    }
    /**
     * Takes one started-activity intent off the shadow's list, so each call sees a different one;
     * null when none is left.
     */
    private fun started() = shadowOf(act).nextStartedActivity

    /** The first switch or checkbox after the text [label] among its siblings, else the nearest before it. */
    private fun switchBeside(label: String): SemanticsNode {
        val n = node(label)
        val row = n.parent!!.children
        val i = row.indexOfFirst { it.id == n.id }
        // Searches from the label itself onward, then backwards from just before it. In [Switch,
        // "Use GPS", Checkbox] the checkbox wins; in [Switch, "Use GPS"] the switch does. Only
        // direct siblings count.
        return (row.drop(i) + row.take(i).reversed()).first { SemanticsProperties.ToggleableState in it.config }
    }
    /** A tool glyph in the title row of the panel titled [title]. */
    private fun tool(title: String, glyph: String) = node("≡ $title").parent!!.children.first { it.text == glyph }

    @Test fun panelLayoutChipsToolsAndRestart() {
        assertEquals(PanelId.RECEIVER, vm.order[0])
        click(tool("Receiver", "↓"))
        assertEquals(listOf(PanelId.MAP, PanelId.RECEIVER), vm.order.take(2))
        click(tool("Receiver", "⇄"))
        assertEquals(1, vm.colOf[PanelId.RECEIVER])
        click(tool("Map", "✕"))
        assertFalse(shows("≡ Map"))
        click("Log")
        assertFalse(shows("≡ Log / table"))
        click("Log")
        assertTrue(shows("≡ Log / table"))
        val order = vm.order.toList()
        // The relaunched activity has a new ViewModel, so the equal values below had to be
        // restored rather than carried over.
        launch()
        assertEquals(order, vm.order.toList())
        assertEquals(false, vm.visible[PanelId.MAP])
        assertEquals(1, vm.colOf[PanelId.RECEIVER])
        assertFalse(shows("≡ Map"))
    }

    @Test fun languageSwitchesEveryTextAndIsKept() {
        assertTrue(shows("≡ Control"))
        assertTrue(shows("RenneTix 1.0"))
        click("Français")
        assertTrue(shows("≡ Commande"))
        assertTrue(shows("Démarrer"))
        launch()
        assertEquals("fr", I18n.lang)
        assertTrue(shows("≡ Commande"))
        click("English")
        assertTrue(shows("≡ Control"))
    }

    @Test fun trialRunsOutStopsTheEngineAndRefusesCodes() {
        vm.kind = SourceKind.SIMULATOR
        click("Start")
        assertTrue(vm.engine.running.value)
        // After 1.5 s of looper time the display reads 29:5x, so the countdown follows the looper
        // clock.
        idle(1500)
        assertTrue(shows("⏱ 29:5"))
        vm.trialLeftSec = 2
        idle(3000)
        assertFalse(vm.engine.running.value)
        assertTrue(shows("Trial time expired"))
        val unlock = nodes().filter { it.text == "Unlock" && SemanticsActions.OnClick in it.config }
        assertTrue(unlock.all { SemanticsProperties.Disabled in it.config })
        val field = nodes().last { SemanticsProperties.EditableText in it.config && "Unlock code" in it.text }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("RTX-0000-0000")); idle()
        click(unlock.last())
        assertFalse(vm.unlocked)
        assertTrue(shows("Invalid code"))
    }

    @Test fun observerManualEntryAndGps() {
        type("Lat", "48,5")
        type("Lon", "11.25")
        type("Altitude m", "520")
        assertEquals(48.5, vm.engine.observer.value!!.lat, 0.0)
        assertEquals(520.0, vm.engine.observer.value!!.alt, 0.0)
        type("Lat", "95")
        assertEquals(48.5, vm.engine.observer.value!!.lat, 0.0)
        shadowOf(act.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = act.application.getSystemService(android.location.LocationManager::class.java)!!
        shadowOf(lm).setLocationEnabled(true)
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true)
        val fix = android.location.Location(android.location.LocationManager.GPS_PROVIDER).apply {
            latitude = 47.1; longitude = 9.5; altitude = 430.0; time = System.currentTimeMillis()
        }
        shadowOf(lm).simulateLocation(fix)
        click(switchBeside("Use GPS"))
        idle()
        assertTrue(vm.gpsActive)
        assertEquals(47.1, vm.engine.observer.value!!.lat, 1e-9)
    }

    @Test fun controlPanelSettingsReachTheEngine() {
        click("radiosonde_auto_rx UDP")
        type("UDP-Port", "55999")
        assertEquals(SourceKind.AUTORX_UDP, vm.kind)
        assertEquals("55999", vm.udpPort)
        click("rtl_tcp (RTL-SDR / Airspy bridge)")
        type("PPM", "-3")
        assertEquals("-3", vm.ppm)
        click(switchBeside("Auto gain"))
        assertFalse(vm.gainAuto)
        assertTrue(shows("30 dB"))
        click(switchBeside("Auto scan: sweep"))
        assertFalse(vm.engine.scanBand)
        click("401.5")
        assertEquals("401.5", vm.freqMhz)
        click("IQ file (.cu8)")
        click("Choose file")
        // Takes the document-picker request so it can be answered with a content URI, as if a file
        // had been picked.
        val pick = shadowOf(act).nextStartedActivityForResult
        assertEquals(android.content.Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        val uri = android.net.Uri.parse("content://docs/iq_rec.cu8")
        shadowOf(act).receiveResult(pick.intent, android.app.Activity.RESULT_OK, android.content.Intent().setData(uri))
        idle()
        assertEquals(uri, vm.fileUri)
        assertTrue(shows("iq_rec.cu8"))
        click("Debug simulator")
        click("M10")
        assertEquals(de.rennetix.model.SimType.M10, vm.simType)
        click("Start")
        // Frames come from the engine thread, so real time must pass; a key starting with M10-
        // shows that the chosen simulator type took effect.
        assertTrue(waitFor(8000) { vm.engine.tracks.value.keys.any { it.startsWith("M10-") } })
        // This is the 401.5 preset clicked before: 401.5 × 1,000,000 = 401,500,000 Hz.
        assertEquals(401_500_000L, vm.engine.centerHz.value)
    }

    @Test fun controlPanelWhileReceiving() {
        vm.kind = SourceKind.SIMULATOR
        click("Start")
        assertTrue(waitFor(5000) { vm.engine.tracks.value.isNotEmpty() })
        // Counted before the test frame, so the wait below needs at least two new entries.
        val before = vm.engine.recent.value.size
        click("Send test frame")
        click(switchBeside("File"))
        click(switchBeside("Record IQ (.cu8)"))
        // The comma decimal 403,5 is read as 403.5 MHz, that is 403,500,000 Hz after Set.
        type("Center MHz", "403,5")
        click("Set")
        assertEquals(403_500_000L, vm.engine.centerHz.value)
        assertTrue(waitFor(3000) { vm.engine.recent.value.size > before + 1 })
        assertTrue(vm.engine.logger.enabled && vm.engine.recorder.active)
        assertTrue(shows(vm.engine.logger.path.value!!))
        assertTrue(shows(vm.engine.recorder.file.value!!))
        click("Clear tracks")
        assertTrue(vm.engine.tracks.value.isEmpty())
        click("Stop")
        assertFalse(vm.engine.running.value || vm.engine.recorder.active)
    }

    @Test fun autoScanFindsTheOffCentreSignal() {
        vm.kind = SourceKind.SIMULATOR
        click("Start")
        assertTrue(waitFor(3000) { vm.engine.tuneOffsetHz.value == 100_000.0 })
        // Moving to −300 kHz puts the signal 400 kHz away, so the scan has to find it again.
        vm.engine.tuneOffset(-300_000.0)
        click("Auto scan")
        // The engine's status is matched on its untranslated prefix, while the screen below is
        // checked for the English text.
        assertTrue(waitFor(20_000) { vm.engine.scanStatus.value.startsWith("Gefunden") })
        assertEquals(100_000.0, vm.engine.tuneOffsetHz.value, 3000.0)
        assertTrue(shows("Found: 404.1"))
        click("Scan off")
        assertFalse(vm.engine.autoScan.value)
    }

    @Test fun panelsShowTheReceivedSonde() {
        type("Lat", "47.99")
        type("Lon", "10.99")
        vm.kind = SourceKind.SIMULATOR
        click("Start")
        assertTrue(waitFor(5000) { vm.engine.tracks.value.isNotEmpty() && !shows("SNR – dB") })
        assertTrue(shows("404.1000 MHz  +100.0 kHz  SNR"))
        assertTrue(shows("Distance"))
        assertFalse(shows("Location missing"))
        assertTrue(shows("Field of view 66°"))
        assertTrue(shows("SIM12345"))
        // The log panel's chip switches the frame table to the debug lines.
        click("Debug")
        assertTrue(shows("RX RS41 SIM12345"))
        // A tap at three quarters of the spectrum's width tunes about a quarter of the sample rate up.
        val card = node("≡ Receiver").parent!!.boundsInRoot
        val hint = node("Tap/drag = tune").boundsInRoot
        val view = roots.first { it.view.isAttachedToWindow }.view
        val t0 = android.os.SystemClock.uptimeMillis()
        for (action in listOf(android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP))
            // x = card.left + 0.75 × card.width, and y lies halfway between the hint's bottom and
            // the card's bottom, below the hint text.
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(t0, t0 + 50, action, card.left + card.width * 0.75f, (hint.bottom + card.bottom) / 2, 0))
        idle()
        // Three quarters of the way across a span from −rate/2 to +rate/2 is +rate/4, so 256,000
        // Hz corresponds to a rate of 1,024,000 Hz.
        assertEquals(256_000.0, vm.engine.tuneOffsetHz.value, 20_000.0)
        // Wind from stubs/OnlineServer.java, at the level nearest the sonde's altitude, drawn on the map.
        val port = java.net.ServerSocket(0).use { it.localPort }
        val server = ProcessBuilder(java.io.File(System.getProperty("java.home"), "bin/java").path,
            "stubs/OnlineServer.java", "$port").redirectErrorStream(true).start()
        // Both base URLs are shared globals. They are saved here and put back in finally so that
        // later tests do not call the stopped local server.
        val publicWind = WindService.baseUrl
        val publicFeed = SondeHubService.baseUrl
        try {
            // Blocks until the server prints its first line, which it does only after it has
            // started listening.
            assertTrue(server.inputStream.bufferedReader().readLine().startsWith("listening"))
            WindService.baseUrl = "http://127.0.0.1:$port"
            SondeHubService.baseUrl = "http://127.0.0.1:$port"
            click("Reload")
            assertTrue(waitFor(8000) { vm.onlineSondes.any { it.serial == "S1234567" } })
            assertTrue(shows("S1234567"))
            click("Empfang")
            assertTrue(vm.mapOnline)
            click("Wind")
            assertTrue(waitFor(8000) { shows("Wind: 10 m (m/s)") })
            val v = act.window.decorView
            // Draws the whole window into a bitmap so that the map's drawing code runs with the
            // wind data loaded; the test fails if that throws.
            v.draw(android.graphics.Canvas(android.graphics.Bitmap.createBitmap(v.width, v.height, android.graphics.Bitmap.Config.ARGB_8888)))
        } finally {
            server.destroy()
            WindService.baseUrl = publicWind
            SondeHubService.baseUrl = publicFeed
        }
    }

    /** A rotation-vector event that holds the phone upright, tilts it up by [el] and turns it to [az]: the back camera's axis. */
    private fun aim(az: Double, el: Double) {
        // t is half of a 90° + el turn about x, and f is half of a −az turn about the vertical z
        // axis; q is their product Rz·Rx as (x, y, z, w). For az = 0 and el = 0, t = 45° and f =
        // 0, so q ≈ (0.707, 0, 0, 0.707). That is a quarter turn about x, which points the
        // device's −z axis, the back camera, level and due north.
        val t = Math.toRadians(90 + el) / 2
        val f = Math.toRadians(-az) / 2
        val q = doubleArrayOf(cos(f) * sin(t), sin(f) * sin(t), sin(f) * cos(t), cos(f) * cos(t)).map { it.toFloat() }
        val sm = act.getSystemService(SensorManager::class.java)!!
        // getDefaultSensor is non-null only after a test has added the sensor, as
        // skyPanelTurnsTheCameraOntoTheSonde does before launch().
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)!!).setValues(q.toFloatArray()).build())
        idle()
    }

    @Test fun skyPanelTurnsTheCameraOntoTheSonde() {
        shadowOf(act.application).grantPermissions(Manifest.permission.CAMERA)
        // The permission and the sensor are added before launch() so that the new activity finds
        // both when it starts.
        shadowOf(act.getSystemService(SensorManager::class.java)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
        launch()
        type("Lat", "47.99")
        type("Lon", "10.99")
        vm.kind = SourceKind.SIMULATOR
        click("Start")
        assertTrue(waitFor(5000) { vm.engine.tracks.value.isNotEmpty() })
        click("Stop")
        val p = vm.engine.tracks.value.values.first().last
        val look = de.rennetix.decoder.Geo.look(vm.engine.observer.value!!, p.lat, p.lon, p.alt)
        assertFalse(shows("Allow camera") || shows("No orientation sensor"))
        aim(look.azimuthDeg - 20, look.elevationDeg)
        assertTrue(nodes().any { it.text == "right" })
        aim(look.azimuthDeg + 1, look.elevationDeg - 1)
        assertTrue(shows("Sonde in crosshair"))
    }

    @Test fun skyPanelWithoutCameraPermissionOrSensor() {
        assertTrue(shows("No orientation sensor"))
        assertTrue(shows("Camera access is needed to mark the sonde in the live image."))
        click("Allow camera")
        assertEquals(Manifest.permission.CAMERA, shadowOf(act).lastRequestedPermission.requestedPermissions.single())
    }

    @Test fun debugReportOpensTheMailChooserWithItsFiles() {
        click("Send debug log by e-mail")
        type("Was ging nicht", "Nothing decoded on 404 MHz")
        val send = { nodes().first { it.text == "Continue to mail app" } }
        assertTrue(SemanticsProperties.Disabled in send().config)
        click(switchBeside("I agree"))
        click(send())
        // The mail intent is wrapped in a chooser and read back from the chooser's EXTRA_INTENT.
        val chooser = started()
        assertEquals(android.content.Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val mail = chooser.getParcelableExtra<android.content.Intent>(android.content.Intent.EXTRA_INTENT)!!
        assertEquals(android.content.Intent.ACTION_SEND_MULTIPLE, mail.action)
        @Suppress("DEPRECATION")
        val uri = mail.getParcelableArrayListExtra<android.net.Uri>(android.content.Intent.EXTRA_STREAM)!!.single()
        assertEquals("de.rennetix.files", uri.authority)
        val report = act.contentResolver.openInputStream(uri)!!.bufferedReader().readText()
        assertTrue(report.startsWith("RenneTix Debug-Bericht"))
        assertTrue(mail.getStringExtra(android.content.Intent.EXTRA_TEXT)!!.contains("Nothing decoded"))
    }

    @Test fun supportAndHelpOpenTheirLinks() {
        click("Spende ❤")
        click("10 €")
        val pay = started()
        assertEquals(android.content.Intent.ACTION_VIEW, pay.action)
        assertTrue(pay.dataString!!.startsWith("https://www.paypal.com/donate?") && "amount=10" in pay.dataString!!)
        click("Discord")
        click("Open Discord")
        assertEquals("https://discord.example/invite", started().dataString)
        click("Report problem")
        assertTrue(shows("Continue to mail app"))
    }

    @Test fun dragDropsThePanelAtThePointer() {
        val view = roots.first { it.view.isAttachedToWindow }.view
        val from = node("≡ Log / table").boundsInRoot.center
        val to = node("≡ Angle (elevation above horizon)").boundsInRoot.center
        val t0 = android.os.SystemClock.uptimeMillis()
        fun touch(action: Int, x: Float, y: Float) {
            // Every event keeps the gesture's down time t0, and 20 ms of idling lets Compose
            // handle each event before the next.
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(t0, android.os.SystemClock.uptimeMillis(), action, x, y, 0))
            idle(20)
        }
        touch(android.view.MotionEvent.ACTION_DOWN, from.x, from.y)
        // The long-press timeout runs in real time; the drag starts when it ends.
        assertTrue(waitFor(3000) { shows("↕ ") })
        // Moved up above the middle of the Angle panel, in the same column.
        for (k in 1..10) touch(android.view.MotionEvent.ACTION_MOVE, from.x, from.y + (to.y - 40 - from.y) * k / 10)
        // Ten equal moves reach k/10 of the way, so the release comes at exactly to.y − 40, which
        // is above the Angle title's centre.
        touch(android.view.MotionEvent.ACTION_UP, from.x, to.y - 40)
        assertEquals(vm.order.indexOf(PanelId.ANGLE) - 1, vm.order.indexOf(PanelId.LOG))
    }
}
