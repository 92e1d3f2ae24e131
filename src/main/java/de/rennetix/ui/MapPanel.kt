/*
 * Shows an osmdroid map in a panel with chips for the reception legend, wind, wind level, follow
 * and fit-all. One MapView is built once, kept across recompositions and tied to the host
 * lifecycle. Each map scroll or zoom bumps viewTick, which recomposes the panel so windKey is
 * recomputed from the visible box. A changed key restarts the delayed wind fetch, whose result and
 * status text feed the overlay and the attribution line. The AndroidView update step then rebuilds
 * every overlay from the current tracks, selection, wind points and online list.
 */
package de.rennetix.ui

import android.content.Context
import android.graphics.Color
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import de.rennetix.model.Observer
import de.rennetix.model.Track
import de.rennetix.net.SondeHubService
import de.rennetix.net.WindService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.osmdroid.config.Configuration
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

@Composable
fun MapPanel(
    tracks: Map<String, Track>, selectedId: String?, observer: Observer?,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
    online: List<SondeHubService.Online> = emptyList(),
    showStatus: Boolean = false,
    onToggleStatus: () -> Unit = {},
) {
    val ctx = LocalContext.current
    var follow by remember { mutableStateOf(true) }
    var showWind by remember { mutableStateOf(false) }
    // The manual level is an index into WindService.levels.
    var windLevel by remember { mutableStateOf(-1) } // -1 = Auto (um Sondenhoehe)
    // Only a recomposition trigger for map movement; its value is never shown.
    var viewTick by remember { mutableStateOf(0) }
    var windPts by remember { mutableStateOf<List<WindService.Wind>>(emptyList()) }
    // Kept as a lambda so tr runs when the attribution line is composed, not when the fetch sets
    // it.
    var windInfo by remember { mutableStateOf<() -> String>({ "" }) }

    val mapView = remember {
        // Runs before the MapView is constructed, so the view is created with this user agent and
        // the settings stored in the "osm" preferences.
        Configuration.getInstance().apply {
            userAgentValue = ctx.packageName
            load(ctx, ctx.getSharedPreferences("osm", Context.MODE_PRIVATE))
        }
        MapView(ctx).apply {
            setTileSource(TileSourceFactory.MAPNIK)
            setMultiTouchControls(true)
            zoomController.setVisibility(CustomZoomButtonsController.Visibility.SHOW_AND_FADEOUT)
            // Startansicht ueber Mitteleuropa. Sobald ein Track dazukommt, zentriert
            // der LaunchedEffect darunter (bei Folgen) auf die Sonde.
            controller.setZoom(6.0)
            controller.setCenter(GeoPoint(50.5, 10.0))
            // Returning false leaves the events unconsumed, so the map still handles them
            // normally.
            addMapListener(object : MapListener {
                override fun onScroll(event: ScrollEvent?) = run { viewTick++; false }
                override fun onZoom(event: ZoomEvent?) = run { viewTick++; false }
            })
        }
    }
    val lifecycle = LocalLifecycleOwner.current
    // Keyed on the owner, so a new owner re-registers the observer; disposal pauses and detaches
    // the view.
    DisposableEffect(lifecycle) {
        val obs = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME) mapView.onResume()
            else if (e == Lifecycle.Event.ON_PAUSE) mapView.onPause()
        }
        lifecycle.lifecycle.addObserver(obs)
        mapView.onResume()
        onDispose { lifecycle.lifecycle.removeObserver(obs); mapView.onPause(); mapView.onDetach() }
    }

    // sel may be null, and every later use falls back for that case.
    val sel = selectedTrack(tracks, selectedId)

    // Karte mitziehen: waehrend Follow zentriert sie standig die Sonde.
    LaunchedEffect(sel?.points?.size, sel?.id, follow) {
        // With no selection or no points yet there is nothing to follow.
        val last = sel?.points?.lastOrNull() ?: return@LaunchedEffect
        if (follow) {
            val p = GeoPoint(last.lat, last.lon)
            // Zooms in only from a wide view (below 9) and otherwise keeps the user's zoom.
            if (mapView.zoomLevelDouble < 9.0) mapView.controller.setZoom(11.0)
            mapView.controller.animateTo(p)
        }
    }

    // Wind: angezeigte Hoehenschicht (Auto = um die Sondenhoehe).
    val alt = sel?.last?.alt ?: 0.0
    // With no selection the altitude is 0.0, so Auto picks the level for ground height.
    val eff = if (windLevel >= 0) windLevel else WindService.levelFor(alt)
    // Abruf-Schluessel: Zoomstufe, auf halbe Fensterhoehe gerasterter Mittelpunkt und Schicht.
    // Ein neuer Abruf startet so erst, wenn sich die Ansicht spuerbar verschoben hat.
    val windKey: Any? = if (showWind) mapView.boundingBox?.let { bb ->
        val step = maxOf(bb.latitudeSpan, 0.01) / 2.0
        // Example: a 2.0° span gives step 1.0, so centre latitude 50.4 rounds to 50 and a pan to
        // 50.6 gives 51, which changes the key; smaller pans keep it.
        listOf(mapView.zoomLevelDouble.toInt(), Math.round(bb.centerLatitude / step),
            Math.round(bb.centerLongitude / step), eff)
    } else null

    // viewTick / 1_000_000 changes only once per million map events, so restarts come almost
    // entirely from windKey.
    LaunchedEffect(showWind, windKey, viewTick / 1_000_000) {
        // Turning wind off clears the points so the overlay draws none.
        if (!showWind) { windPts = emptyList(); return@LaunchedEffect }
        // Debounce waehrend des Draggens (kooperativ via delay): Abrufe nur nach echter Pause.
        delay(1_000)
        // Any key change during this delay cancels the effect, so only a view held still for a
        // second triggers a fetch.
        val bb = mapView.boundingBox ?: return@LaunchedEffect
        // Raster aus 4x6 Abfragepunkten ueber der aktuellen Ansicht
        val rows = 4; val cols = 6
        val lats = ArrayList<Double>(); val lons = ArrayList<Double>()
        for (i in 0 until rows) for (j in 0 until cols) {
            // Cell centres: with latNorth 52 and span 4, rows are 51.5, 50.5, 49.5 and 48.5.
            lats.add((bb.latNorth - (i + 0.5) / rows * bb.latitudeSpan).coerceIn(-85.0, 85.0))
            var lo = bb.lonWest + (j + 0.5) / cols * bb.longitudeSpanWithDateLine
            // Wraps past the date line: lonWest 179 with span 6 puts column five at 184.5, stored
            // as -175.5.
            if (lo > 180) lo -= 360; lons.add(lo)
        }
        // eff is captured from this composition, so the fetch uses the level that was current when
        // the effect started.
        val lv = WindService.levels[eff]
        windInfo = { tr("Lade Wind ...") }
        // Robust gegen fehlende Internet-Anbindung / Fehlantworten des Wind-Portals: ein Netz-
        // Fehler darf niemals die App zum Absturz bringen (coroutine die uncaught -> crash).
        runCatching { withContext(Dispatchers.IO) { WindService.fetch(lats, lons, lv.hPa) } }
            .onSuccess { pts ->
                windPts = pts
                windInfo = { tr("Wind:") + " ${lv.label} (m/s) · Open-Meteo.com (CC BY 4.0)" }
            }
            .onFailure { if (it is CancellationException) throw it
                val reason = it.message ?: it.javaClass.simpleName
                windInfo = { String.format(tr("Wind-Portal nicht erreichbar (%s)"), reason) } }
    }

    Panel(tr("Karte"), modifier, tools = {
        FilterChip(selected = showStatus, onClick = onToggleStatus,
            label = { Text(tr("Empfang")) }, modifier = Modifier.height(28.dp))
        Spacer(Modifier.width(4.dp))
        FilterChip(selected = showWind, onClick = { showWind = !showWind },
            label = { Text(tr("Wind")) }, modifier = Modifier.height(28.dp))
        if (showWind) {
            Spacer(Modifier.width(4.dp))
            FilterChip(selected = false,
                onClick = {
                    windLevel = if (windLevel + 1 >= WindService.levels.size) -1 else windLevel + 1
                },
                label = {
                    Text(if (windLevel < 0) "${tr("Auto")} · ${WindService.levels[eff].label.substringBefore(" (")}"
                         else WindService.levels[windLevel].label.substringBefore(" ("),
                        fontSize = 11.sp)
                },
                modifier = Modifier.height(28.dp))
        }
        Spacer(Modifier.width(6.dp))
        FilterChip(selected = follow, onClick = { follow = !follow },
            label = { Text(tr("Folgen")) }, modifier = Modifier.height(28.dp))
        Spacer(Modifier.width(6.dp))
        // Alle Positionen (Sonde + Empfaenger) auf einen Blick.
        FilterChip(selected = false, onClick = {
            val pts = tracks.values.flatMap { t -> t.points.map { p -> GeoPoint(p.lat, p.lon) } } +
                listOfNotNull(observer?.let { GeoPoint(it.lat, it.lon) })
            if (pts.size >= 2) { follow = false
                // Needs at least two points for a box; the 1.3 scale adds margin. Follow is
                // switched off so new positions do not pull the view away.
                mapView.zoomToBoundingBox(BoundingBox.fromGeoPoints(pts).increaseByScale(1.3f), true) }
        }, label = { Text(tr("Alles")) }, modifier = Modifier.height(28.dp))
    }) {
        // Legende: lokal empfangene Sonden vs. online ueber SondeHub gemeldete Sonden.
        if (showStatus) Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
            // LocalColor and OnlineColor match the legend symbols to the markers the overlay
            // draws.
            Text("● ${tr("EMPFANGEN (lokal)")}", color = LocalColor, fontSize = 10.sp)
            Spacer(Modifier.width(10.dp))
            Text("◆ ${String.format(tr("ONLINE (SondeHub, %d)"), online.size)}",
                 color = OnlineColor, fontSize = 10.sp)
        }
        // Wind status is appended only while wind is on and the text is not blank.
        Text(tr("© OpenStreetMap-Mitwirkende") +
             (if (showWind && windInfo().isNotBlank()) " · ${windInfo()}" else ""),
            color = Palette.dim, fontSize = 9.sp, maxLines = 2)
        // factory returns the remembered view, so no new map is created on recomposition.
        AndroidView(
            factory = { mapView },
            modifier = Modifier.fillMaxWidth().weight(1f).clipToBounds(),
            update = { mv ->
                mv.overlays.clear()
                for (t in tracks.values) {
                    // Track ids decide which track is active, so the highlight follows selectedId
                    // through sel.
                    val active = t.id == sel?.id
                    // A single point gives no line, only a marker.
                    if (t.points.size > 1) {
                        mv.overlays.add(Polyline(mv).apply {
                            setPoints(t.points.map { GeoPoint(it.lat, it.lon, it.alt) })
                            // The active track is drawn red and thicker; all others grey at 4 px.
                            outlinePaint.color = if (active) Color.rgb(0xEF, 0x53, 0x50) else Color.GRAY
                            outlinePaint.strokeWidth = if (active) 7f else 4f
                        })
                    }
                    // Markers sit at each track's last position.
                    val l = t.last
                    mv.overlays.add(Marker(mv).apply {
                        position = GeoPoint(l.lat, l.lon)
                        title = "${t.id} (${t.type})"
                        // Example: altitude 12345.6 and vv -5.23 give "12346 m, -5.2 m/s"; a NaN
                        // vv leaves only "12346 m, ".
                        snippet = "%.0f m, %s".format(l.alt,
                            if (l.vV.isNaN()) "" else "%+.1f m/s".format(l.vV))
                        setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                        // Returning true consumes the tap after selecting the track and opening
                        // its info window.
                        setOnMarkerClickListener { _, _ -> onSelect(t.id); showInfoWindow(); true }
                    })
                }
                // Zusatz-Overlay fuer ausgewaehlte Sonde, Wind und Online-Sonden.
                mv.overlays.add(SondeOverlay(sel, showWind, if (showWind) windPts else emptyList(), online))
                if (observer != null) mv.overlays.add(Marker(mv).apply {
                    // Added after SondeOverlay, so the observer marker is drawn on top of it.
                    position = GeoPoint(observer.lat, observer.lon)
                    title = tr("Ich"); alpha = 0.7f
                })
                mv.invalidate()
            }
        )
    }
}
