/*
 * Polls SondeHub for sondes near the latest local frame and shows them beside that frame.
 * OnlineFeed renders nothing. It runs a LaunchedEffect loop that fetches on the IO dispatcher
 * every 60 s and writes the list and a status lambda into shared AppViewModel fields. OnlinePanel
 * only reads those fields. Its refresh button bumps vm.onlineTick, a key of that effect, which
 * restarts the loop with an immediate fetch. matchOnline pairs the latest frame with one online
 * report so the panel can print both and their differences, followed by a distance-sorted list.
 */
package de.rennetix.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.rennetix.decoder.Geo
import de.rennetix.model.Observer
import de.rennetix.model.SondeFrame
import de.rennetix.model.Track
import de.rennetix.net.SondeHubService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** Farben*/
val LocalColor = Color(0xFF66BB6A)
val OnlineColor = Color(0xFFB388FF)

/** Passende Online-Meldung zu einer empfangenen Sonde: erst per Seriennummer, sonst per
 * naehester Meldung im Umkreis von 5 km. */
fun matchOnline(my: SondeFrame, items: List<SondeHubService.Online>): SondeHubService.Online? =
    items.firstOrNull { it.serial == my.id }
        ?: items.minByOrNull { Geo.distance(my.lat, my.lon, it.lat, it.lon) }
            ?.takeIf { Geo.distance(my.lat, my.lon, it.lat, it.lon) < 5000 }

/** Fragt SondeHub alle 60 s im Umkreis von 300 km um die letzte Sonde (sonst den Standort) ab,
 * solange das Online-Panel oder die Online-Ebene der Karte sichtbar ist. Rendert nichts. */
@Composable
fun OnlineFeed(vm: AppViewModel, track: Track?, observer: Observer?) {
    // Fetching runs while either the panel or the map layer is shown. When both turn off, the
    // changed key cancels the running loop and the new effect returns at once.
    val enabled = vm.visible[PanelId.ONLINE] == true || vm.mapOnline
    val last = track?.last
    // auf 0,5 Grad gerundet, damit nicht jeder neue Frame eine neue Abfrage startet
    val center = when {
        // Example: lat 48.37 gives round(96.74) = 97, then 48.5. The center therefore moves only
        // in 0.5 degree steps, and only such a step restarts the effect.
        last != null -> (Math.round(last.lat * 2) / 2.0) to (Math.round(last.lon * 2) / 2.0)
        observer != null -> (Math.round(observer.lat * 2) / 2.0) to (Math.round(observer.lon * 2) / 2.0)
        else -> null
    }
    // Any key change cancels the previous coroutine, even mid-delay, and starts over with a fresh
    // fetch.
    LaunchedEffect(enabled, center, vm.onlineTick) {
        if (!enabled) return@LaunchedEffect
        // Status is stored as a lambda, so tr is evaluated each time OnlinePanel reads it, not
        // when it is set.
        if (center == null) { vm.onlineStatus = { tr("Kein Standort und keine Sonde - nichts abzufragen.") }; return@LaunchedEffect }
        while (true) {
            vm.onlineStatus = { tr("Lade von SondeHub ...") }
            // The 300_000 radius matches the 300 km in the status text. runCatching also catches
            // the CancellationException raised when the effect is cancelled.
            runCatching { withContext(Dispatchers.IO) { SondeHubService.fetch(center.first, center.second, 300_000) } }
                .onSuccess {
                    vm.onlineSondes = it
                    val t = SimpleDateFormat("HH:mm:ss", Locale.GERMANY).format(Date())
                    val n = it.size
                    vm.onlineStatus = { String.format(tr("SondeHub: %d Sonden im Umkreis von 300 km \u00b7 Stand %s"), n, t) }
                }
                .onFailure {
                    // Rethrowing lets cancellation end the loop instead of being shown as an error
                    // while the loop continues.
                    if (it is CancellationException) throw it
                    // A failure leaves vm.onlineSondes untouched, so the panel keeps the last
                    // successful list and only the status changes.
                    val msg = it.message ?: it.javaClass.simpleName
                    vm.onlineStatus = { String.format(tr("SondeHub nicht erreichbar (%s)"), msg) }
                }
            // delay is a cancellation point, so a key change or leaving composition stops the loop
            // here.
            delay(60_000L)
        }
    }
}

/** Anzeige der onlineSonden */
@Composable
fun OnlinePanel(vm: AppViewModel, track: Track?, observer: Observer?, modifier: Modifier = Modifier) {
    val onlineSondes = vm.onlineSondes
    val last = track?.last
    // Unlike the feed, this uses the unrounded position, so sorting follows every new frame.
    val center = when {
        last != null -> last.lat to last.lon
        observer != null -> observer.lat to observer.lon
        else -> null
    }
    // The button only increments vm.onlineTick, and OnlineFeed reacts to it. The panel itself
    // fetches nothing.
    Panel(
        tr("Online (SondeHub)"), modifier,
        tools = { OutlinedButton(onClick = { vm.onlineTick++ }, modifier = Modifier.height(28.dp), contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp)) { Text(tr("Jetzt aktualisieren")) } },
    ) {
        Text(vm.onlineStatus(), color = Palette.dim, fontSize = 10.sp)
        Row(verticalAlignment = Alignment.Top) {
            Text("\u25CF " + tr("EMPFANGEN (lokal, dein SDR)"), color = LocalColor, fontSize = 10.sp)
            Spacer(Modifier.width(12.dp))
            Text("\u25C6 " + tr("ONLINE (SondeHub, von anderen Stationen)"), color = OnlineColor, fontSize = 10.sp)
        }
        // weight(1f) gives the scrolling area the space between the legend and the attribution
        // line, which keeps that line in view.
        Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())) {
            last?.let { my ->
                val match = matchOnline(my, onlineSondes)
                Text(tr("Vergleich:") + " " + my.type + " " + my.id, color = Palette.accent, fontSize = 12.sp)
                if (match == null)
                    Text(tr("Diese Sonde ist online (noch) nicht zu finden: nicht hochgeladen oder au\u00dferhalb des Umkreises."), color = Palette.dim, fontSize = 11.sp)
                else {
                    val o = match
                    // A serial match can be farther than 5 km, so dist may still land in the last
                    // branch below. Age is in seconds and truncated.
                    val age = (System.currentTimeMillis() - o.timeMs) / 1000; val dist = Geo.distance(my.lat, my.lon, o.lat, o.lon)
                    Text("\u25C6 ONLINE   ${o.serial} (${o.type}) " + tr("vor") + " ${age}s" + if (o.uploader.isBlank()) "" else (" " + tr("von") + " ${o.uploader}"), color = OnlineColor, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                    Text(String.format(Locale.US, tr("   %.5f %.5f  %s m  v %s m/s  h %s m/s"), o.lat, o.lon, o.alt.fmtOrDash("%.0f"), o.vV.fmtOrDash("%+.1f"), o.vH.fmtOrDash("%.1f")), color = OnlineColor, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                    Text("\u25CF " + tr("EMPFANGEN") + " ${my.id}", color = LocalColor, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                    Text(String.format(Locale.US, tr("   %.5f %.5f  %.0f m  v %s m/s  h %s m/s"), my.lat, my.lon, my.alt, my.vV.fmtOrDash("%+.1f"), my.vH.fmtOrDash("%.1f")), color = LocalColor, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                    // Deltas are local minus online. Example: 12000 m local and 11850 m online
                    // prints +150. A NaN online altitude prints a dash.
                    Text(String.format(Locale.US, tr("\u0394 Position %.0f m  \u00b7  \u0394 H\u00f6he %s m  \u00b7  \u0394 Zeit %ds"), dist, (my.alt - o.alt).fmtOrDash("%+.0f"), (my.timeMs - o.timeMs) / 1000), color = Palette.text, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                    Text(
                        when {
                            // Good only within 500 m and with a report younger than 600 s. For
                            // example, 300 m at 700 s falls to the second branch. The colour test
                            // repeats this condition.
                            dist < 500 && age < 600 -> tr("\u00dcbereinstimmung gut")
                            dist < 5_000 -> tr("Abweichung (Zeitversatz zwischen Frames m\u00f6glich)")
                            else -> tr("Position weicht stark ab")
                        },
                        color = if (dist < 500 && age < 600) Palette.good else Palette.warn, fontSize = 11.sp)
                }
                Spacer(Modifier.height(6.dp))
            }
            Text("\u25C6 " + tr("Online in der N\u00e4he"), color = OnlineColor, fontSize = 12.sp)
            // Without a center every key is 0.0. sortedBy is stable, so the fetched order is kept.
            // Only the first 40 entries are shown.
            onlineSondes
                .sortedBy { o -> center?.let { (la, lo) -> Geo.distance(la, lo, o.lat, o.lon) } ?: 0.0 }
                .take(40)
                .forEach { o ->
                    val min = (System.currentTimeMillis() - o.timeMs) / 60_000
                    val serial = o.serial.take(12); val oType = o.type.take(6)
                    val alt = if (o.alt.isNaN()) "\u2013" else String.format(Locale.US, "%.0f", o.alt)
                    val freq = if (o.freqMhz.isNaN()) "\u2013" else String.format(Locale.US, "%.2f", o.freqMhz)
                    // Serial and type are cut to the %-12s and %-6s widths so the monospace
                    // columns line up. Longer altitude or frequency values simply widen their
                    // field.
                    Text(String.format(Locale.US, "%-12s %-6s %6s m %5s MHz  %3dmin", serial, oType, alt, freq, min), color = OnlineColor, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                }
        }
        // Attribution for the CC BY-SA data sits outside the scroll area, so it stays visible.
        Text(tr("Daten: SondeHub (sondehub.org), CC BY-SA 2.0"), color = Palette.dim, fontSize = 9.sp)
    }
}

/** Zahlenformatierung oder Gedankenstrich bei NaN. */
private fun Double.fmtOrDash(fmt: String) = if (isNaN()) "\u2013" else String.format(Locale.US, fmt, this)
