/*
 * Writes decoded sonde frames as CSV rows, and free-text debug lines, to two files that are opened
 * together when enabled turns on and closed when it turns off. log and debug do nothing while the
 * files are closed. They share one lock with the enabled setter, so a file cannot be closed in the
 * middle of a write.
 */
package de.rennetix.engine

import android.content.Context
import de.rennetix.model.SondeFrame
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Sammelt Sondendaten in eine CSV-Datei (+ Debug-Meldungen). */
class DataLogger(private val ctx: Context) {
    private val _path = MutableStateFlow<String?>(null)
    val path: StateFlow<String?> = _path

    private var csv: FileWriter? = null
    private var txt: FileWriter? = null
    @Volatile var enabled: Boolean = false
        @Synchronized set(on) {
            // Setting the same value again is ignored, so a repeated true does not open a second
            // pair of files.
            if (on == field) return
            field = on
            if (on) {
                val dir = File(ctx.getExternalFilesDir(null), "logs").apply { mkdirs() }
                val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
                val f = File(dir, "sonde_$stamp.csv")
                csv = FileWriter(f).apply {
                    write("time_utc,type,id,frame,lat,lon,alt_m,vh_ms,vv_ms," +
                          "heading,sats,freq_mhz,snr_db,source\n")
                    flush()
                }
                txt = FileWriter(File(dir, "debug_$stamp.log"))
                _path.value = f.absolutePath
            } else {
                // Close errors are swallowed so both writers still get nulled; path keeps the last
                // CSV name.
                runCatching { csv?.close() }; runCatching { txt?.close() }
                csv = null; txt = null
            }
        }

    private val iso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }

    @Synchronized
    fun log(f: SondeFrame) {
        val w = csv ?: return
        w.write("${iso.format(Date(f.timeMs))},${f.type},${f.id},${f.frameNo}," +
                "${"%.6f".format(Locale.US, f.lat)},${"%.6f".format(Locale.US, f.lon)}," +
                "${"%.1f".format(Locale.US, f.alt)},${num(f.vH)},${num(f.vV)}," +
                "${num(f.heading)},${f.sats},${num(f.freqMhz, 4)},${num(f.snrDb)},${f.source}\n")
        w.flush()
    }

    @Synchronized
    fun debug(msg: String) {
        val w = txt ?: return
        w.write("${iso.format(Date())} $msg\n")
        w.flush()
    }

    /**
     * NaN becomes an empty CSV field, and Locale.US keeps a dot as the decimal mark so that no
     * comma splits the field.
     */
    private fun num(v: Double, d: Int = 1) =
        if (v.isNaN()) "" else "%.${d}f".format(Locale.US, v)
}
