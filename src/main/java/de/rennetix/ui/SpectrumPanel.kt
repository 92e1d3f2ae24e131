/*
 * Receiver panel: draws the newest line of engine.spectrumLines (dB, zero frequency in the middle)
 * across the sample rate, marks the mixer offset, and shows SNR and offset. A tap or a drag on
 * the spectrum tunes the mixer to the frequency under the pointer.
 */
package de.rennetix.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import de.rennetix.engine.ReceiverEngine
import java.util.Locale

@Composable
fun SpectrumPanel(engine: ReceiverEngine, modifier: Modifier = Modifier) {
    val line by engine.spectrumLines.collectAsState(initial = null)
    val rate by engine.sampleRate.collectAsState()
    val center by engine.centerHz.collectAsState()
    val offset by engine.tuneOffsetHz.collectAsState()
    val snr by engine.snrDb.collectAsState()
    // x across the width maps to -rate/2 .. +rate/2 around the centre frequency.
    fun hzAt(x: Float, w: Int) = ((x / w - 0.5f) * rate).toDouble()

    Panel(tr("Empfänger"), modifier) {
        Text(String.format(Locale.US, "%.4f MHz  %+.1f kHz  SNR %s dB", (center + offset) / 1e6, offset / 1e3,
            if (snr.isNaN()) "–" else "%.1f".format(Locale.US, snr)),
            color = Palette.text, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
        Text(tr("Tippen/Ziehen = Abstimmen"), color = Palette.dim, fontSize = 10.sp)
        Canvas(Modifier.fillMaxSize()
            .pointerInput(rate) { detectTapGestures { engine.tuneOffset(hzAt(it.x, size.width)) } }
            .pointerInput(rate) { detectHorizontalDragGestures { c, _ -> engine.tuneOffset(hzAt(c.position.x, size.width)) } }
        ) {
            val l = line
            if (l != null && l.isNotEmpty()) {
                // -100 dB at the bottom, 0 dB (full scale) at the top.
                fun y(db: Float) = size.height * (-db.coerceIn(-100f, 0f) / 100f)
                val p = Path().apply {
                    moveTo(0f, y(l[0]))
                    for (k in 1 until l.size) lineTo(size.width * k / (l.size - 1), y(l[k]))
                }
                drawPath(p, Palette.good, style = Stroke(1.5f))
            }
            val x = size.width * (0.5f + (offset / rate).toFloat())
            drawLine(Palette.warn, Offset(x, 0f), Offset(x, size.height), 2f)
        }
    }
}
