/*
 * Records raw cu8 IQ bytes into a file in the app's iq folder, named by center frequency, sample
 * rate and start time. start opens the buffered stream once, write appends the first n bytes and
 * adds them to the bytes counter, and stop closes the stream. All three share one lock.
 */
package de.rennetix.engine

import android.content.Context
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Nimmt rohe cu8-IQ-Daten in eine Datei auf. */
class IqRecorder(private val ctx: Context) {
    @Volatile var active = false
        private set
    private val _bytes = MutableStateFlow(0L)
    val bytes: StateFlow<Long> = _bytes
    private val _file = MutableStateFlow<String?>(null)
    val file: StateFlow<String?> = _file
    private var out: BufferedOutputStream? = null

    @Synchronized
    fun start(centerHz: Long, rate: Int) {
        if (active) return
        val dir = File(ctx.getExternalFilesDir(null), "iq").apply { mkdirs() }
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val f = File(dir, "iq_${centerHz}Hz_${rate}sps_$stamp.cu8")
        out = BufferedOutputStream(FileOutputStream(f), 256 * 1024)
        _file.value = f.absolutePath; _bytes.value = 0L
        active = true
    }

    @Synchronized
    fun write(b: ByteArray, n: Int) {
        val o = out ?: return
        // Any write failure stops recording, so later calls to write return early until start is
        // called again.
        try {
            o.write(b, 0, n)
            _bytes.value += n
        } catch (e: Exception) { stop() }
    }

    @Synchronized
    fun stop() {
        active = false
        runCatching { out?.close() }
        out = null
    }
}
