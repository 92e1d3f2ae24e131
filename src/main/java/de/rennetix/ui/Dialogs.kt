/*
 * Compose building blocks for the unlock-code entry, the trial-expired dialog, the debug-report
 * consent dialog, and the language chooser with its version line. All of them read and write state
 * held on AppViewModel (unlocked, licenseError, trialExpired, lang), so each recomposes when that
 * state changes. TrialExpiredDialog embeds UnlockSection, so a code can be redeemed straight from
 * the dialog. DebugConsentDialog builds its report once when shown and passes the resulting files
 * to DebugMail only after the user ticks consent and writes a description.
 */
package de.rennetix.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File

// ====== Freischaltung ======

@Composable
fun UnlockSection(vm: AppViewModel) {
    // The typed code lives only in this composition and is not stored on the model, so leaving the
    // screen clears it.
    var code by remember { mutableStateOf("") }
    Column {
        // Once unlocked, only the thank-you line shows and the entry field and buttons disappear.
        if (vm.unlocked) {
            Text("✔ " + tr("Vollversion freigeschaltet. Danke für deine Unterstützung!"),
                color = Palette.good, fontSize = 12.sp)
        } else {
            // The trial length 30 is supplied here as the format argument and is not read from vm.
            Text(String.format(tr("Testversion: der Empfang läuft pro Start %d Minuten. Mit einer PayPal-Spende erhältst du einen Freischaltcode, der die Begrenzung aufhebt."), 30),
                color = Palette.dim, fontSize = 11.sp)
            // Editing the code clears licenseError, so the error text from the last failed redeem
            // disappears as soon as the user types.
            OutlinedTextField(code, { code = it; vm.licenseError = false },
                Modifier.fillMaxWidth().padding(top = 4.dp),
                label = { Text(tr("Freischaltcode")) },
                singleLine = true, isError = vm.licenseError,
                supportingText = { if (vm.licenseError) Text(tr("Code ungültig. Bitte genau so einfügen, wie du ihn erhalten hast.")) })
            Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The button is disabled for empty or whitespace-only input, and the raw,
                // untrimmed text is what goes to redeem.
                Button(onClick = { vm.redeem(code) }, enabled = code.isNotBlank()) { Text(tr("Freischalten")) }
            }
            SupportButton()
        }
    }
}

@Composable
fun TrialExpiredDialog(vm: AppViewModel) {
    // Nothing renders unless the trial has expired and the app is still locked, so a successful
    // redeem inside the embedded UnlockSection hides the dialog on the next recomposition.
    if (!vm.trialExpired || vm.unlocked) return
    // Both the dismiss request and the close button only reset trialExpired and do nothing else.
    AlertDialog(
        onDismissRequest = { vm.trialExpired = false },
        title = { Text(tr("Testzeit abgelaufen"), fontWeight = FontWeight.Bold) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text(String.format(tr("Der Empfang wurde nach %d Minuten gestoppt. Du kannst jederzeit neu starten (wieder %d Minuten) oder die App mit einem Freischaltcode dauerhaft freischalten."), 30, 30), fontSize = 13.sp)
                Spacer(Modifier.height(8.dp)); UnlockSection(vm)
            }
        },
        confirmButton = { TextButton(onClick = { vm.trialExpired = false }) { Text(tr("Schließen")) } }
    )
}

// ====== Fehlermeldung (erst nach ausdrücklicher Einwilligung) ======

@Composable
fun DebugConsentDialog(vm: AppViewModel, onClose: () -> Unit) {
    val context = LocalContext.current
    // Null means the report is still being built or building it failed, and the send button stays
    // disabled in either case.
    var files by remember { mutableStateOf<List<File>?>(null) }
    var description by remember { mutableStateOf("") }
    var consent by remember { mutableStateOf(false) }
    var showPreview by remember { mutableStateOf(false) }

    // Keyed on Unit, the report is built once each time the dialog enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        // Bericht beim Öffnen zusammenbauen; bei einem Fehler bleibt files null
        files = runCatching { DebugMail.buildReport(context, vm) }.getOrNull()
    }

    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(tr("Fehlermeldung an den Entwickler"), fontWeight = FontWeight.Bold) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Input is cut to 1500 characters, so longer pasted text is truncated without
                // notice.
                OutlinedTextField(description, { description = it.take(1500) },
                    Modifier.fillMaxWidth(),
                    label = { Text(tr("Was ging nicht? Was hast du getan?")) },
                    minLines = 3)
                Spacer(Modifier.height(8.dp))
                Text(String.format(tr("Es wird ein Bericht für den Entwickler vorbereitet und in deiner Mail-App an %s geöffnet. Es wird NICHTS automatisch gesendet: abgeschickt wird erst, wenn du dort selbst auf „Senden“ tippst."), "entwickler@rennetix.example"),
                    fontSize = 13.sp)
                Spacer(Modifier.height(8.dp))
                Text(tr("Enthalten: App-Version, Gerätemodell und Android-Version, Einstellungen, Empfangsstatistik, Zusammenfassung und letzte Frames der empfangenen Sonden (also deren Positionen), Debug-Zeilen, die letzte Logdatei."),
                    color = Palette.dim, fontSize = 12.sp)
                Spacer(Modifier.height(4.dp))
                Text(tr("Nicht enthalten: dein Standort, Name, Konten oder Kontakte."),
                    color = Palette.dim, fontSize = 12.sp)
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(consent, { consent = it })
                    Text(tr("Ich bin einverstanden, dass meine Beschreibung und der Debug-Bericht per E-Mail an den Entwickler gesendet werden."),
                        fontSize = 12.sp)
                }
                TextButton(onClick = { showPreview = !showPreview }) {
                    Text(tr(if (showPreview) "Vorschau ausblenden" else "Bericht vorher ansehen"))
                }
                if (showPreview) {
                    // The preview shows at most the first 120 lines of the first report file, and
                    // shows "…" while files is null, when the list is empty, or when reading
                    // fails.
                    val preview = files?.firstOrNull()?.let { f ->
                        runCatching { f.readLines().take(120).joinToString("\n") }.getOrNull()
                    } ?: "…"
                    Text(preview, color = Palette.text, fontSize = 9.sp, fontFamily = FontFamily.Monospace)
                }
            }
        },
        confirmButton = {
            TextButton(enabled = files != null && consent && description.trim().length >= 10,
                onClick = {
                    files?.let {
                        // Sending requires non-null files, a ticked consent box and a description
                        // of at least 10 characters after trimming; for example "  crashed  "
                        // trims to 7 characters and keeps the button disabled. The dialog closes
                        // right after sendFiles returns.
                        DebugMail.sendFiles(context, it, description)
                        onClose()
                    }
                }) { Text(tr("Mail-App öffnen")) }
        },
        dismissButton = { TextButton(onClick = onClose) { Text(tr("Abbrechen")) } }
    )
}

@Composable
fun LanguageAndAbout(vm: AppViewModel) {
    val context = LocalContext.current
    // The version is computed once per composition, and any failure reading the package info,
    // including a null versionName hitting !!, yields "?". A name such as "x-beta" is shown as "x
    // Beta".
    val version = remember {
        runCatching {
            // The getPackageInfo overload taking an int flag is deprecated on newer API levels,
            // and this annotation only silences that warning.
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, 0).versionName!!
        }.getOrDefault("?").replace("-beta", " Beta")
    }

    Text("Sprache / Language / Langue",
        color = Palette.accent, fontSize = 12.sp,
        modifier = Modifier.padding(top = 8.dp, bottom = 2.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        for ((code, name) in I18n.languages) {
            // The highlight reads I18n.lang, which vm.setLang updates and saves.
            FilterChip(selected = I18n.lang == code,
                onClick = { vm.setLang(code) },
                label = { Text(name, fontSize = 12.sp) })
        }
    }
    // This uses the version computed above and shows "?" when it could not be read.
    Text("RenneTix $version",
        color = Palette.dim, fontSize = 10.sp,
        modifier = Modifier.padding(top = 6.dp))
}
