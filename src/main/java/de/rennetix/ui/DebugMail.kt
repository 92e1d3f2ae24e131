/*
 * Writes a plain-text snapshot of the view model's settings and its engine's state, tracks, recent
 * frames and debug lines into the app's external "reports" folder. It returns that report together
 * with the newest small history log. sendFiles turns such a list into content URIs and opens a
 * chooser for a mail with several attachments. Callers run buildReport first and pass its list to
 * sendFiles.
 */
package de.rennetix.ui

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Erstellt einen Debug-Bericht (Logdateien, letzte Frames, Einstellungen,
 *  Geräteinformationen) und öffnet einen Mail-Entwurf an den Support. */
object DebugMail {
    const val RECIPIENT = "support@mail.example"

    /**
     * Each value is read once while writing, so the report reflects one moment; any write failure
     * surfaces as IOException to the caller.
     */
    @Throws(IOException::class)
    fun buildReport(ctx: Context, vm: AppViewModel): List<File> {
        val eng = vm.engine
        val reports = File(ctx.getExternalFilesDir(null), "reports").apply { mkdirs() }
        // ts always prints UTC followed by a literal Z, whatever the device's zone.
        val ts = SimpleDateFormat("yyyy-MM-dd HH:mm:ss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        // The file-name stamp uses the device's default zone and second resolution, so two reports
        // in the same second share one name and the later one overwrites the earlier.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val report = File(reports, "rennetix_debug_$stamp.txt")
        val ver = runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName }
            .getOrDefault("?")
        report.bufferedWriter().use { w ->
            w.appendLine("RenneTix Debug-Bericht")
            w.appendLine("Erstellt: ${ts.format(Date())}")
            w.appendLine("App $ver, Android ${Build.VERSION.RELEASE} " +
                "(SDK ${Build.VERSION.SDK_INT}), ${Build.MANUFACTURER} ${Build.MODEL}")
            w.appendLine()
            w.appendLine("== Einstellungen ==")
            w.appendLine("Quelle: ${vm.kind.label}; Host ${vm.host}:${vm.port}; " +
                "UDP ${vm.udpPort}; Simulator ${vm.simType.label}")
            w.appendLine("Mittenfrequenz: ${eng.centerHz.value} Hz; " +
                "Abstimmversatz: ${"%.0f".format(eng.tuneOffsetHz.value)} Hz; " +
                "Samplerate: ${eng.sampleRate.value}")
            // Manual gain is rounded to whole dB, e.g. 28.6 becomes "29 dB".
            w.appendLine("Gain: ${if (vm.gainAuto) "Auto" else "%.0f dB".format(vm.gainDb)}; " +
                "PPM ${vm.ppm}")
            w.appendLine()
            w.appendLine("== Status ==")
            w.appendLine("Status: ${eng.status.value}; läuft: ${eng.running.value}")
            w.appendLine("SNR: ${eng.snrDb.value} dB; Frames OK: ${eng.framesOk.value}; " +
                "Fehler: ${eng.framesBad.value}")
            w.appendLine("IQ-Aufnahme: ${eng.recorder.file.value ?: "-"} " +
                "(${eng.recorder.bytes.value} Bytes)")
            w.appendLine()
            w.appendLine("== Sonden (${eng.tracks.value.size}) ==")
            for (t in eng.tracks.value.values) {
                val l = t.last
                // Locale.US keeps decimal points as dots; every track must have a last point here.
                w.appendLine("${t.type} ${t.id}: ${t.points.size} Punkte, " +
                    "zuletzt ${ts.format(Date(l.timeMs))} %.5f %.5f %.0f m"
                        .format(Locale.US, l.lat, l.lon, l.alt))
            }
            w.appendLine()
            w.appendLine("== Letzte Frames (neueste zuerst, max. 300) ==")
            // This header names 14 columns in the same order as the row format below; its eight
            // numeric fields are formatted with Locale.US so commas only ever separate columns.
            w.appendLine("time_utc,type,id,frame,lat,lon,alt_m,vh,vv,heading," +
                "sats,freq_mhz,snr_db,source")
            // Only the first 300 entries of recent are written.
            for (f in eng.recent.value.take(300)) {
                w.appendLine(
                    "${ts.format(Date(f.timeMs))},${f.type},${f.id},${f.frameNo}," +
                    "%.6f,%.6f,%.1f,%.1f,%.1f,%.0f,${f.sats},%.4f,%.0f,${f.source}"
                        .format(Locale.US, f.lat, f.lon, f.alt, f.vH, f.vV, f.heading,
                            f.freqMhz, f.snrDb))
            }
            w.appendLine()
            w.appendLine("== Debug-Log (${eng.debugLines.value.size} Zeilen) ==")
            for (l in eng.debugLines.value) w.appendLine(l)
        }
        val files = arrayListOf(report)
        // aktuelle Verlaufs-Logdatei mithängen (klein halten)
        val logs = File(ctx.getExternalFilesDir(null), "logs")
            .listFiles()?.filter { it.name.startsWith("sonde_") && it.length() < 5_000_000 }
            ?.maxByOrNull { it.lastModified() }
        if (logs != null) files.add(logs)
        return files
    }

    /**
     * A blank problem gives the subject "RenneTix Debug-Log" and only the attachment note;
     * otherwise the subject is "RenneTix Support" and the trimmed text comes first.
     */
    fun sendFiles(ctx: Context, files: List<File>, problem: String = "") {
        val uris = ArrayList(files.map {
            // getUriForFile throws IllegalArgumentException for a file outside the paths
            // configured for this authority.
            FileProvider.getUriForFile(ctx, ctx.packageName + ".files", it)
        })
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_EMAIL, arrayOf(RECIPIENT))
            putExtra(Intent.EXTRA_SUBJECT,
                if (problem.isBlank()) "RenneTix Debug-Log" else "RenneTix Support")
            putExtra(Intent.EXTRA_TEXT,
                (if (problem.isBlank()) "" else "Problem:\n${problem.trim()}\n\n") +
                "Debug-Bericht von RenneTix im Anhang (${files.joinToString { it.name }}).")
            putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            // ClipData setzen, damit das Leserecht für alle Anhänge mitkommt
            val clip = ClipData.newRawUri("debug", uris[0])
            uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) }
            clipData = clip
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        ctx.startActivity(Intent.createChooser(
            intent, "Debug-Log senden an $RECIPIENT"))
    }
}
