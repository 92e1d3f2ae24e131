/*
 * Sky view from the observer: a polar plot with the horizon as the outer ring and the zenith in
 * the middle, north up. The track's points are placed by Geo.look, the newest one marked, and the
 * wedge of the field of view (fovDeg, set with the slider) is centred on the sonde's azimuth.
 */
package de.rennetix.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.sp
import de.rennetix.decoder.Geo
import de.rennetix.model.Observer
import de.rennetix.model.Track
import java.util.Locale
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

@Composable
fun SkyPanel(track: Track?, observer: Observer?, fovDeg: Float, onFov: (Float) -> Unit, modifier: Modifier = Modifier) {
    Panel(tr("Point to Sky"), modifier) {
        if (observer == null || track == null) {
            Text(tr(if (observer == null) "Standort fehlt" else "Keine Sonde"), color = Palette.dim, fontSize = 12.sp)
            return@Panel
        }
        val looks = track.points.map { Geo.look(observer, it.lat, it.lon, it.alt) }
        val now = looks.last()
        Text(String.format(Locale.US, "%s %.1f°  %s %.1f°", tr("Azimut"), now.azimuthDeg, tr("Elevation"), now.elevationDeg),
            color = Palette.text, fontSize = 12.sp)
        Canvas(Modifier.fillMaxWidth().weight(1f)) {
            val r = min(size.width, size.height) / 2f - 4f
            val c = Offset(size.width / 2f, size.height / 2f)
            // Elevation 90° lies in the centre, 0° on the ring; azimuth runs clockwise from north.
            fun at(az: Double, el: Double): Offset {
                val d = r * (1 - el.coerceIn(0.0, 90.0) / 90.0).toFloat()
                val a = Math.toRadians(az)
                return Offset(c.x + d * sin(a).toFloat(), c.y - d * cos(a).toFloat())
            }
            val tl = Offset(c.x - r, c.y - r)
            drawArc(Palette.accent.copy(alpha = 0.25f), (now.azimuthDeg - 90 - fovDeg / 2).toFloat(), fovDeg, true, tl, Size(2 * r, 2 * r))
            for (ring in listOf(r, r * 2 / 3, r / 3)) drawCircle(Palette.line, ring, c, style = Stroke(1f))
            val p = Path().apply { looks.forEachIndexed { i, l -> val o = at(l.azimuthDeg, l.elevationDeg); if (i == 0) moveTo(o.x, o.y) else lineTo(o.x, o.y) } }
            drawPath(p, Palette.dim, style = Stroke(1.5f))
            drawCircle(if (now.elevationDeg >= 0) Palette.good else Palette.bad, 6f, at(now.azimuthDeg, now.elevationDeg))
        }
        Text(String.format(Locale.US, "%s %.0f°", tr("Bildwinkel"), fovDeg), color = Palette.dim, fontSize = 11.sp)
        Slider(value = fovDeg, onValueChange = onFov, valueRange = 20f..120f)
    }
}
