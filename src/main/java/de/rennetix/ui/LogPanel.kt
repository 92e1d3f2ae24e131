/*
 * Shows either the engine's recent sonde frames as a table or its debug lines, with a header chip
 * to switch views and a switch that turns file logging on or off. The engine's frame, debug and
 * log-path flows are collected as Compose state, so the panel redraws on each new value. The
 * header and each data row take their widths from cols by position, so row() must return values in
 * the same order and count as cols.
 */
package de.rennetix.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.rennetix.engine.ReceiverEngine
import de.rennetix.model.SondeFrame
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

// Spaltenköpfe und -breiten; Header und Zeilen nutzen dieselben Breiten.
private val cols = listOf(
    "UTC" to 62.dp, "ID" to 84.dp, "Typ" to 46.dp, "#" to 46.dp,
    "Lat" to 76.dp, "Lon" to 76.dp, "Höhe" to 58.dp, "vH" to 44.dp,
    "vV" to 48.dp, "Sat" to 34.dp, "SNR" to 40.dp,
)

/**
 * Log-Ansicht (Kopfzeile: Titel, Umschalter, Datei-Schalter).
 * Standard: horizontal scrollbare Tabelle der zuletzt empfangenen Frames.
 * Der Chip schaltet auf die Debug-Zeilen der Engine um.
 */
@Composable
fun LogPanel(engine: ReceiverEngine, modifier: Modifier = Modifier) {
    val recent by engine.recent.collectAsState()
    val debug by engine.debugLines.collectAsState()
    val logPath by engine.logger.path.collectAsState()
    // Read from engine.logger.enabled only on first composition. After that, only the switch
    // changes it, writing both this state and the logger, so a change made to the logger elsewhere
    // does not show here.
    var logOn by remember { mutableStateOf(engine.logger.enabled) }
    // false selects the frame table (the else branch) and true selects the debug lines.
    var tableView by remember { mutableStateOf(false) }   // Standard: Frame-Tabelle
    // Kept across recompositions. The UTC zone makes the time column independent of the device
    // zone, so timeMs 0 shows 00:00:00.
    val fmt = remember {
        SimpleDateFormat("HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    }
    Panel(tr("Log / Tabelle"), modifier, tools = {
        FilterChip(selected = tableView, onClick = { tableView = !tableView },
            label = { Text(tr("Debug")) }, modifier = Modifier.height(28.dp))
        Spacer(Modifier.width(6.dp))
        Text(tr("Datei"), color = Palette.dim, fontSize = 11.sp)
        Switch(checked = logOn, onCheckedChange = { logOn = it; engine.logger.enabled = it },
            modifier = Modifier.height(24.dp))
    }) {
        // The path line appears only while logging is on and the logger has reported a path.
        if (logOn && logPath != null) {
            Text("→ ${logPath}", color = Palette.dim, fontSize = 9.sp,
                 maxLines = 1)
        }
        if (tableView) {
            // Debug-Zeilen, bei neuen Einträgen ans Ende gescrollt.
            val listState = rememberLazyListState()
            // Keyed on the list size, so it reruns only when the length changes; a list replaced
            // by one of equal size does not scroll. The isNotEmpty check avoids scrolling to index
            // -1.
            LaunchedEffect(debug.size) { if (debug.isNotEmpty()) listState.scrollToItem(debug.size - 1) }
            LazyColumn(Modifier.fillMaxWidth().weight(1f), state = listState) {
                items(debug) { line ->
                    Text(line, color = Palette.text, fontSize = 10.sp,
                        fontFamily = FontFamily.Monospace)
                }
            }
        } else {
            // Frame-Tabelle mit Kopfzeile, horizontal scrollbar.
            Column(Modifier.fillMaxWidth().weight(1f).horizontalScroll(rememberScrollState())) {
                Row {
                    cols.forEach { (header, width) ->
                        Text(tr(header), Modifier.width(width), color = Palette.accent, fontSize = 11.sp)
                    }
                }
                HorizontalDivider(color = Palette.line)
                LazyColumn {
                    items(recent) { f ->
                        Row {
                            // i indexes cols, so a row longer than cols would throw an
                            // IndexOutOfBoundsException.
                            row(f, fmt).forEachIndexed { i, value ->
                                Text(value, Modifier.width(cols[i].second), color = Palette.text,
                                    fontSize = 11.sp, fontFamily = FontFamily.Monospace, maxLines = 1)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Locale.US keeps a dot as the decimal separator. Missing readings (NaN speeds or SNR, or a
 * negative satellite count) become empty cells rather than "NaN" or "-1". For example, vV 2.34
 * gives "+2.3", alt 1234.6 gives "1235" and lat 48.1 gives "48.1000".
 */
private fun row(f: SondeFrame, fmt: SimpleDateFormat): List<String> = listOf(
    fmt.format(Date(f.timeMs)),
    f.id,
    f.type,
    "${f.frameNo}",
    "%.4f".format(Locale.US, f.lat),
    "%.4f".format(Locale.US, f.lon),
    "%.0f".format(Locale.US, f.alt),
    if (f.vH.isNaN()) "" else "%.1f".format(Locale.US, f.vH),
    if (f.vV.isNaN()) "" else "%+.1f".format(Locale.US, f.vV),
    if (f.sats < 0) "" else "${f.sats}",
    if (f.snrDb.isNaN()) "" else "%.0f".format(Locale.US, f.snrDb),
)
