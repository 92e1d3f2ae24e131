/*
 * Holds the screen state for a radiosonde receiver front end and persists most of it in the
 * "rennetix" SharedPreferences. Property initializers read the saved panel layout, source
 * settings, observer position and license first, and then init runs. Layout edits go through move,
 * dropAt, switchCol and toggle, each of which saves immediately. start turns the text fields into
 * a SourceConfig for the engine. The observer position reaches engine.observer either from the GPS
 * listener or from applyManualObserver. A one-second loop counts down the trial while the engine
 * runs and no valid license is stored.
 */
package de.rennetix.ui

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import de.rennetix.engine.ReceiverEngine
import de.rennetix.engine.SourceConfig
import de.rennetix.model.Observer
import de.rennetix.model.SimType
import de.rennetix.model.SourceKind
import de.rennetix.net.SondeHubService
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Collections
import java.util.Locale

class AppViewModel(app: Application) : AndroidViewModel(app) {
    val engine = ReceiverEngine(app)
    private val prefs = app.getSharedPreferences("rennetix", Context.MODE_PRIVATE)

    // Bildschirm-Layout: welche Panels, in welcher Reihenfolge, in welcher Spalte
    val visible = mutableStateMapOf<PanelId, Boolean>().apply { PanelId.entries.forEach { put(it, prefs.getBoolean("panel_${it.name}", true)) } }
    /**
     * Panels that are missing from the saved order are appended in this sequence.
     */
    private val defaultOrder = listOf(PanelId.RECEIVER, PanelId.MAP, PanelId.ANGLE, PanelId.SKY, PanelId.LOG, PanelId.CONTROL, PanelId.ONLINE)
    val order = mutableStateListOf<PanelId>().apply {
        // Unknown names are dropped and duplicates removed, so a saved "MAP,FOO,MAP" yields [MAP].
        // An empty preference splits to [""], which matches no panel.
        val saved = prefs.getString("order", "")!!.split(",").mapNotNull { n -> PanelId.entries.find { it.name == n } }.distinct()
        addAll(saved); addAll(defaultOrder.filter { it !in saved })
    }
    // 0 = linke, 1 = rechte Spalte (frei zuweisbar)
    val colOf = mutableStateMapOf<PanelId, Int>().apply {
        // Without a saved column, RECEIVER and MAP start in the left column and every other panel
        // starts in the right.
        PanelId.entries.forEach { put(it, prefs.getInt("col_${it.name}", if (it == PanelId.RECEIVER || it == PanelId.MAP) 0 else 1)) }
    }

    /**
     * A missing or unknown saved name makes valueOf throw, so the kind falls back to RTL_TCP.
     */
    var kind by mutableStateOf(runCatching { SourceKind.valueOf(prefs.getString("kind", "")!!) }.getOrDefault(SourceKind.RTL_TCP))
    var host by mutableStateOf(prefs.getString("host", "127.0.0.1")!!)
    var port by mutableStateOf(prefs.getString("port", "1234")!!)
    var freqMhz by mutableStateOf(prefs.getString("freq", "404.000")!!)
    var gainAuto by mutableStateOf(true)
    var gainDb by mutableStateOf(30f)
    var ppm by mutableStateOf("0")
    var udpPort by mutableStateOf("55673")
    var fileUri by mutableStateOf<Uri?>(null)
    var fileRate by mutableStateOf("1024000")
    var simNoise by mutableStateOf(0.05f)
    var simType by mutableStateOf(SimType.RS41)
    var scanBand by mutableStateOf(true)

    // Online-Mode: Online-Sonden von SondeHub
    var onlineSondes by mutableStateOf(emptyList<SondeHubService.Online>())
    /**
     * Stored as a function, so the status text is computed each time the UI reads it rather than
     * when it is set.
     */
    var onlineStatus by mutableStateOf<() -> String>({ "" })
    var onlineTick by mutableStateOf(0)
    var mapOnline by mutableStateOf(false)
    // diese Werte sind gleichzeitig der manuelle Beobachter-Fallback:
    // sie werden vom GPS live gesetzt und vom Nutzer nachgetragen.
    var obsLat by mutableStateOf(prefs.getString("lat", "")!!)
    var obsLon by mutableStateOf(prefs.getString("lon", "")!!)
    var obsAlt by mutableStateOf(prefs.getString("alt", "0")!!)
    var gpsActive by mutableStateOf(false)

    var fovDeg by mutableStateOf(66f)   // Winkel horizontal (Kamera)

    // Lizenz-Modell: 30 Min kostenlos, dann Lizenz-Key nötig
    var unlocked by mutableStateOf(License.verify(prefs.getString("license", "") ?: ""))
    /**
     * 1800 seconds, the 30 free minutes.
     */
    var trialLeftSec by mutableStateOf(1800)
    var trialExpired by mutableStateOf(false)
    var licenseError by mutableStateOf(false)

    /**
     * Formats with Locale.US so the strings use '.', which applyManualObserver and the saved
     * preferences can parse back.
     */
    private val locListener = LocationListener { l ->
        engine.observer.value = Observer(l.latitude, l.longitude, if (l.hasAltitude()) l.altitude else 0.0)
        obsLat = "%.5f".format(Locale.US, l.latitude)
        obsLon = "%.5f".format(Locale.US, l.longitude)
        obsAlt = "%.0f".format(Locale.US, l.altitude)
    }

    init {
        // Runs after the property initializers, so obsLat, obsLon and obsAlt already hold the
        // saved values.
        applyManualObserver()   // gespeicherte Beobachter-Position als Start
        I18n.setLang(I18n.initial(prefs.getString("lang", null), Locale.getDefault().language))
        // Sekundentakt: Test-Countdown
        viewModelScope.launch { while (true) { delay(1000)
            if (engine.running.value && !unlocked) { trialLeftSec--
                if (trialLeftSec <= 0) { engine.stop(); trialExpired = true }
            }
        }}
    }

    /**
     * Writes the order as comma-joined names plus one column per panel. Visibility is saved
     * separately in toggle.
     */
    private fun saveLayout() = prefs.edit()
        .putString("order", order.joinToString(",") { it.name })
        .also { e -> colOf.forEach { (p, c) -> e.putInt("col_${p.name}", c) } }
        .apply()

    fun move(p: PanelId, dir: Int, twoCols: Boolean) {
        // Neighbours are the visible panels, restricted to p's column in two-column mode. With
        // order [RECEIVER, MAP(hidden), ANGLE] and dir -1 for ANGLE, the list is [RECEIVER,
        // ANGLE], so ANGLE swaps with RECEIVER and the hidden MAP keeps its slot.
        val list = order.filter { visible[it] == true && (!twoCols || colOf[it] == colOf[p]) }
        val ti = list.indexOf(p) + dir
        // Moving past either end leaves the order unchanged.
        if (ti !in list.indices) return
        Collections.swap(order, order.indexOf(p), order.indexOf(list[ti]))
        saveLayout()
    }

    /** Drag & Drop-Ziel setzen: Spalte und Position (vor 'before'). */
    fun dropAt(p: PanelId, col: Int?, before: PanelId?) {
        col?.let { colOf[p] = it }
        // p is removed first, so the index of 'before' is taken in the list without it. If
        // 'before' is null, absent or p itself, p goes to the end.
        order.remove(p)
        val ti = before?.let { order.indexOf(it) } ?: -1
        if (ti >= 0) order.add(ti, p) else order.add(p)
        saveLayout()
    }

    /**
     * A missing column counts as 0, so the panel flips to column 1.
     */
    fun switchCol(p: PanelId) { colOf[p] = 1 - (colOf[p] ?: 0); saveLayout() }

    /**
     * A missing entry counts as visible, so the first toggle hides the panel.
     */
    fun toggle(p: PanelId) { val v = !(visible[p] ?: true); visible[p] = v
        prefs.edit().putBoolean("panel_${p.name}", v).apply()
    }

    fun setLang(code: String) { I18n.setLang(code); prefs.edit().putString("lang", code).apply() }

    fun redeem(code: String): Boolean {
        val ok = License.verify(code)
        licenseError = !ok
        // The trimmed code is what gets stored and checked again on the next launch.
        if (ok) { prefs.edit().putString("license", code.trim()).apply(); unlocked = true
                  trialExpired = false }
        return ok
    }

    /** Manuelle Beobachter-Position übernehmen (Fallback ohne GPS-Fix). */
    fun applyManualObserver() {
        // Accepts a comma as the decimal separator, for example "48,1" becomes 48.1.
        val la = obsLat.replace(',', '.').toDoubleOrNull()
        val lo = obsLon.replace(',', '.').toDoubleOrNull()
        val al = obsAlt.replace(',', '.').toDoubleOrNull() ?: 0.0
        // If latitude or longitude is unparsable or out of range, neither the observer nor the
        // preferences change. Altitude falls back to 0.
        if (la != null && lo != null && la in -90.0..90.0 && lo in -180.0..180.0) {
            engine.observer.value = Observer(la, lo, al)
            prefs.edit().putString("lat", obsLat).putString("lon", obsLon).putString("alt", obsAlt).apply()
        }
    }

    fun startGps() {
        // Prevents registering the listener twice.
        if (gpsActive) return
        val ctx = getApplication<Application>()
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) return
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Any exception stops the block before gpsActive is set, so the call can be retried.
        runCatching {
            for (prov in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
                if (lm.isProviderEnabled(prov))
                    // Updates arrive at most about once per second, with no minimum distance, on
                    // the main thread.
                    lm.requestLocationUpdates(prov, 1000L, 0f, locListener, Looper.getMainLooper())
            }
            // Feeds the last known GPS fix right away instead of waiting for the first update.
            lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)?.let { locListener.onLocationChanged(it) }
            gpsActive = true
        }
    }

    fun stopGps() {
        val lm = getApplication<Application>().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        lm.removeUpdates(locListener); gpsActive = false
    }

    fun start() {
        // "404,5" becomes 404.5 MHz, which gives centerHz 404500000. Unparsable input falls back to
        // 404 MHz.
        val freq = freqMhz.replace(',', '.').toDoubleOrNull() ?: 404.0
        prefs.edit().putString("kind", kind.name).putString("host", host).putString("port", port)
            .putString("freq", freqMhz).apply()
        val cfg = SourceConfig(
            kind = kind, host = host.trim(), port = port.toIntOrNull() ?: 1234,
            centerHz = (freq * 1e6).toLong(),
            gainTenthDb = if (gainAuto) null else (gainDb * 10).toInt(),
            ppm = ppm.toIntOrNull() ?: 0,
            udpPort = udpPort.toIntOrNull() ?: 55673,
            fileUri = fileUri, fileRate = fileRate.toIntOrNull() ?: 1_024_000,
            simNoise = simNoise.toDouble(), simType = simType
        )
        if (!unlocked) trialLeftSec = 1800   // Test startet frisch
        trialExpired = false
        // Starts with whatever observer is current, from GPS or manual entry.
        engine.start(cfg, getApplication<Application>().contentResolver, engine.observer.value)
    }

    fun stop() = engine.stop()

    /**
     * Also removes the location listener, so no updates reach a cleared ViewModel.
     */
    override fun onCleared() { engine.stop(); engine.logger.enabled = false; stopGps() }
}
