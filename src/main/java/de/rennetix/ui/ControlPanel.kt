/*
 * Builds the scrollable control panel where the user picks a signal source and sets frequency,
 * gain, observer position, GPS, unlock, debug export and IQ recording. Most inputs write fields on
 * AppViewModel. Controls that affect a live receiver also push values straight into its
 * ReceiverEngine (center, gain, scanBand, recording). The engine's running state and the
 * recorder's byte count and file are collected from flows, so the panel recomposes when they
 * change. Field and Section are small styling helpers for text inputs and headings.
 */
package de.rennetix.ui

import android.Manifest
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.rennetix.engine.ReceiverEngine
import de.rennetix.model.SimType
import de.rennetix.model.SourceKind

/**
 * Single-line outlined input that passes the label through tr itself, so callers pass the
 * untranslated label. num only switches to a decimal keyboard; the value stays a String, and
 * parsing is left to whoever reads the model field.
 */
@Composable
private fun Field(label: String, value: String, onValueChange: (String) -> Unit,
                  modifier: Modifier = Modifier, num: Boolean = false) {
    OutlinedTextField(
        value = value, onValueChange = onValueChange, modifier = modifier,
        textStyle = TextStyle(color = Palette.text, fontSize = 13.sp),
        label = { Text(tr(label), fontSize = 11.sp) },
        keyboardOptions = KeyboardOptions(
            keyboardType = if (num) KeyboardType.Decimal else KeyboardType.Text),
        singleLine = true)
}

@Composable
private fun Section(title: String) {
    Text(title, color = Palette.accent, fontSize = 12.sp,
        modifier = Modifier.padding(top = 8.dp, bottom = 2.dp))
}

@Composable
fun ControlPanel(model: AppViewModel, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    val engine = model.engine
    val running by engine.running.collectAsState()
    // Seeded once from recorder.active on first composition; after that it changes only through
    // the recording switch below.
    var recording by remember { mutableStateOf(engine.recorder.active) }
    val bytes by engine.recorder.bytes.collectAsState()

    // A cancelled picker returns a null uri, and the current file choice is then kept.
    val pickFile = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            // Failures are swallowed, for example when the provider offers no persistable grant;
            // the uri is stored either way.
            runCatching {
                ctx.contentResolver.takePersistableUriPermission(
                    uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            model.fileUri = uri
        }
    }

    var showDebug by remember { mutableStateOf(false) }
    // Both HelpButton and the "Debug-Daten senden" button open this dialog by setting showDebug;
    // the dialog's callback closes it again.
    if (showDebug) DebugConsentDialog(model) { showDebug = false }

    Panel(tr("Steuerung"), modifier = modifier) {
      Column(Modifier.verticalScroll(rememberScrollState())) {
        Section(tr("Quelle"))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // One chip per SourceKind. Chips are disabled while running, so the source cannot be
            // switched under an active engine.
            SourceKind.values().forEach { k ->
                FilterChip(selected = model.kind == k, onClick = { model.kind = k },
                    enabled = !running,
                    label = { Text(tr(k.label), fontSize = 11.sp) })
            }
        }
        when (model.kind) {
            SourceKind.RTL_TCP -> Row(horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top) {
                Field("Host", model.host, { model.host = it }, Modifier.weight(2f))
                Field("Port", model.port, { model.port = it }, Modifier.weight(1f), num = true)
                Field("PPM", model.ppm, { model.ppm = it }, Modifier.weight(1f), num = true)
            }
            SourceKind.AUTORX_UDP -> Field("UDP-Port", model.udpPort,
                { model.udpPort = it }, Modifier.fillMaxWidth(), num = true)
            SourceKind.IQ_FILE -> Row(horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Button(onClick = { pickFile.launch(arrayOf("*/*")) }) {
                    Text(tr("Datei wählen")) }
                Field("Samplerate", model.fileRate, { model.fileRate = it },
                    Modifier.weight(1f), num = true)
                // Shows the last path segment of the chosen uri, or a dash when none is set.
                Text(model.fileUri?.lastPathSegment ?: "–", color = Palette.dim,
                    fontSize = 10.sp, modifier = Modifier.weight(1f))
            }
            SourceKind.SIMULATOR -> Column {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    SimType.values().forEach { s ->
                        FilterChip(selected = model.simType == s, onClick = { model.simType = s },
                            enabled = !running, label = { Text(s.label, fontSize = 11.sp) })
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(tr("Rauschen"), color = Palette.dim, fontSize = 11.sp)
                    // Noise level from 0 to 0.4, written to the model only, not pushed to the
                    // engine here.
                    Slider(value = model.simNoise, onValueChange = { model.simNoise = it },
                        valueRange = 0f..0.4f,
                        modifier = Modifier.weight(1f))
                }
            }
        }
        if (model.kind == SourceKind.RTL_TCP) {
            Text(tr("USB-RTL-SDR: App „RTL-SDR driver“ starten (liefert rtl_tcp auf 127.0.0.1:1234). Airspy: siehe README."),
                color = Palette.dim, fontSize = 10.sp)
        }

        // Frequenz / scan – not for the autorx feed
        if (model.kind != SourceKind.AUTORX_UDP) {
        Section(tr("Frequenz & Verstärkung"))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Field("Mitte MHz", model.freqMhz, { model.freqMhz = it },
                Modifier.weight(1f), num = true)
            // Enabled only while running. When stopped, the typed frequency just stays in the
            // model. A comma is turned into a point so "403,5" parses, then becomes whole Hz:
            // 403.5 → 403500000. Unparsable text does nothing.
            Button(enabled = running, onClick = {
                model.freqMhz.replace(',', '.').toDoubleOrNull()?.let {
                    engine.setCenter((it * 1e6).toLong())
                }
            }) { Text(tr("Setzen")) }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Preset chips always fill the text field and retune the engine only while running,
            // e.g. "401.5" → 401500000 Hz.
            listOf("400.5", "401.5", "402.5", "403.0", "404.0", "405.0").forEach { f ->
                AssistChip(onClick = {
                    model.freqMhz = f
                    if (running) engine.setCenter((f.toDouble() * 1e6).toLong())
                }, label = { Text(f, fontSize = 11.sp) })
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(tr("Auto Scan: Band 400–406 MHz durchfahren"),
                color = Palette.dim, fontSize = 11.sp)
            // Updates model and engine together, so the change takes effect at once.
            Switch(checked = model.scanBand,
                onCheckedChange = { model.scanBand = it; engine.scanBand = it })
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(tr("Auto-Gain"), color = Palette.dim, fontSize = 11.sp)
            // A null engine gain means automatic. Otherwise the gain goes in tenths of a dB, so
            // turning auto off applies the current slider value, e.g. 32.5 dB → 325.
            Switch(checked = model.gainAuto,
                onCheckedChange = { model.gainAuto = it
                    engine.setGain(if (it) null else (model.gainDb * 10).toInt()) })
            if (!model.gainAuto) {
                val gd = model.gainDb
                // Each slider move is pushed to the engine in tenths of a dB. The label truncates
                // to whole dB: 32.9 → "32 dB".
                Slider(value = gd, valueRange = 0f..50f, onValueChange = {
                    model.gainDb = it; engine.setGain((it * 10).toInt()) },
                    modifier = Modifier.weight(1f))
                Text("${gd.toInt()} dB", color = Palette.text, fontSize = 11.sp)
            }
        }

        } // !autorx section

        // Own position (for angles / sky map)
        Section(tr("Eigener Standort (für Winkel & Sky)"))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top) {
            // Every keystroke stores the raw string and calls applyManualObserver, so partial
            // input such as "-" reaches it too.
            Field("Lat", model.obsLat, { model.obsLat = it; model.applyManualObserver() },
                Modifier.weight(1f), num = true)
            Field("Lon", model.obsLon, { model.obsLon = it; model.applyManualObserver() },
                Modifier.weight(1f), num = true)
            Field("Höhe m", model.obsAlt, { model.obsAlt = it; model.applyManualObserver() },
                Modifier.weight(0.7f), num = true)
        }
        // GPS starts only when the location permission is granted; a denial starts nothing.
        val permLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { ok -> if (ok) model.startGps() }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(tr("GPS verwenden"), color = Palette.dim, fontSize = 11.sp)
            // Switching on asks for the permission instead of starting GPS directly, while
            // switching off stops GPS at once.
            Switch(checked = model.gpsActive, onCheckedChange = { on ->
                if (on) permLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                else model.stopGps()
            })
        }

        Section(tr("Freischaltung"))
        UnlockSection(model)

        // Debug + recording
        Section(tr("Debug"))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // Test frames are only offered for a running simulator source.
            Button(onClick = { engine.sendTestFrameNow() }, enabled = running &&
                model.kind == SourceKind.SIMULATOR) { Text(tr("Testframe senden")) }
            OutlinedButton(onClick = { engine.clearTracks() }) { Text(tr("Tracks leeren")) }
        }
        HelpButton { showDebug = true }
        Button(onClick = { showDebug = true },
            modifier = Modifier.padding(top = 4.dp)) {
            Text(tr("Debug-Daten senden")) }
        // The address is inserted into the translated text, so each translation must keep its %s
        // placeholder.
        Text(tr("Öffnet deine Mail-App mit %s und Anhang; gesendet wird erst nach deinem Tipp auf „Senden“.")
            .format("debug@mail.example"),
            color = Palette.dim, fontSize = 10.sp)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(tr("IQ aufnehmen (.cu8)"), color = Palette.dim, fontSize = 11.sp)
            // Enabled only while running with a source other than AUTORX_UDP. The local flag is
            // set before the engine call, so the switch flips even if starting does nothing.
            Switch(checked = recording, enabled = running &&
                model.kind != SourceKind.AUTORX_UDP, onCheckedChange = {
                recording = it
                if (it) engine.startRecording() else engine.stopRecording()
            })
            // Decimal megabytes with one digit, e.g. 2,500,000 bytes → "2.5 MB". The
            // default-locale format may print a comma instead of a point.
            if (recording) Text("%.1f MB".format(bytes / 1e6), color = Palette.warn,
                fontSize = 11.sp)
        }
        // Collected separately from bytes, so the path line appears whenever the recorder reports
        // a file.
        val recFile by engine.recorder.file.collectAsState()
        recFile?.let { Text(it, color = Palette.dim, fontSize = 9.sp) }

        LanguageAndAbout(model)

        Text(tr("Hinweis: RTL-SDR und Airspy können nur empfangen. „Testframe senden“ speist synthetische RS41-Signale in die Empfangskette (Simulator)."),
            color = Palette.dim, fontSize = 10.sp)
      }
    }
}
