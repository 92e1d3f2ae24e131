/*
 * Shows where the newest probe position lies as seen from the observer. It draws the elevation on
 * a quarter-circle gauge and the azimuth on a small compass, and lists distance and altitude
 * figures beside them. One Geo.look call per recomposition supplies all the angles, using the last
 * point of the track. When the track or the observer is missing, only a hint text appears. The
 * left Canvas draws the gauge and the right Column shows the values, both reading the same angles
 * result.
 */
package de.rennetix.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.rennetix.decoder.Geo
import de.rennetix.model.Observer
import de.rennetix.model.Track
import java.util.Locale
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/** Höhenwinkel (Elevation) + Azimut der Sonde vom Standort aus. */
@Composable
fun AnglePanel(track: Track?, observer: Observer?, modifier: Modifier = Modifier) {
    // angles is non-null only when both track and observer exist, and the value branch below
    // depends on that when it uses track!! and observer!!.
    val angles = if (track != null && observer != null)
        Geo.look(observer, track.last.lat, track.last.lon, track.last.alt) else null
    val measurer = rememberTextMeasurer()

    // The hint text depends on which input is missing: a missing observer takes precedence over a
    // missing probe.
    Panel(tr("Winkel (Höhe über Horizont)"), modifier) {
        if (angles == null) {
            Text(
                tr(if (observer == null) "Eigener Standort fehlt (Steuerung → Standort)."
                else "Noch keine Sonde empfangen."),
                color = Palette.dim, fontSize = 12.sp
            )
        } else {
            Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
                // Zeichnung: Sektor 0..90°, x unten, y oben
                Canvas(Modifier.weight(1.3f).fillMaxHeight()) {
                    // The arc centre sits near the lower-left corner. r is the smaller of 90% of
                    // the width and 95% of the height so the quarter circle fits both ways; a
                    // 200×100 canvas gives r = min(180, 95) = 95.
                    val pad = size.width * 0.05f
                    val r = min(size.width * 0.9f, size.height * 0.95f)
                    val cx = pad
                    val cy = size.height * 0.97f
                    // Bogen 0..90°
                    val arcRect = Rect(
                        cx - r, cy - r, cx + r, cy + r
                    )
                    // Compose measures arc angles clockwise from 3 o'clock, so starting at -90 and
                    // sweeping 90 draws the upper-right quadrant from 12 o'clock down to the base
                    // line.
                    drawArc(
                        color = Palette.line,
                        startAngle = -90f,
                        sweepAngle = 90f,
                        useCenter = false,
                        topLeft = arcRect.topLeft,
                        size = arcRect.size,
                        style = Stroke(width = 3f)
                    )
                    // Grundlinie
                    drawLine(Palette.dim, Offset(cx, cy), Offset(cx + r, cy), strokeWidth = 2f)
                    // Skala alle 15°
                    for (deg in 0..90 step 15) {
                        // Each 15° step draws a tick running from 92% to 100% of the radius. y is
                        // subtracted because screen y grows downward, so 90° points straight up.
                        val ang = Math.toRadians(deg.toDouble())
                        val rr = r * 0.92f
                        val x1 = cx + (rr * cos(ang)).toFloat()
                        val y1 = cy - (rr * sin(ang)).toFloat()
                        val x2 = cx + (r * cos(ang)).toFloat()
                        val y2 = cy - (r * sin(ang)).toFloat()
                        drawLine(Palette.dim, Offset(x1, y1), Offset(x2, y2), strokeWidth = 2f)
                        // Labels sit at 76% of the radius, inside the ticks. The -12/-10 pixel
                        // shift roughly centres the text box on that point.
                        drawText(
                            textMeasurer = measurer,
                            text = "$deg°",
                            topLeft = Offset(cx + (r * 0.76f * cos(ang)).toFloat() - 12f,
                                cy - (r * 0.76f * sin(ang)).toFloat() - 10f),
                            style = TextStyle(color = Palette.dim, fontSize = 10.sp)
                        )
                    }
                    // Zeiger: Höhenwinkel
                    val ang = Math.toRadians(angles.elevationDeg.coerceIn(-5.0, 90.0))
                    // Elevation is clamped to -5..90, so a probe below the horizon tips the
                    // pointer slightly under the base line without leaving the drawing. At 30°, tx
                    // = cx + 0.95·r·0.866.
                    val tx = cx + (r * 0.95f * cos(ang)).toFloat()
                    val ty = cy - (r * 0.95f * sin(ang)).toFloat()
                    // A thick line from the centre plus a dot at its tip form the pointer.
                    drawLine(Palette.warn, Offset(cx, cy), Offset(tx, ty), strokeWidth = 6f)
                    drawCircle(Palette.warn, radius = 11f, center = Offset(tx, ty))
                }

                // Werte rechts
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // String.format without a locale follows the device default, so the decimal
                    // separator may be a comma.
                    Text(
                        String.format("%.1f°", angles.elevationDeg),
                        color = Palette.warn, fontSize = 30.sp
                    )
                    Text(tr("Elevation"), color = Palette.dim, fontSize = 10.sp)

                    // Kompass für Azimut
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Canvas(Modifier.size(38.dp)) {
                            // The needle is drawn pointing up (north) from the centre to y = 2. It
                            // is then rotated clockwise about the centre by the azimuth, so 90°
                            // points right (east).
                            val c = Offset(size.width / 2f, size.height / 2f)
                            drawCircle(Palette.line, radius = size.minDimension / 2f,
                                center = c, style = Stroke(width = 2f))
                            rotate(degrees = angles.azimuthDeg.toFloat(), pivot = c) {
                                drawLine(
                                    Palette.accent, c, Offset(c.x, 2f),
                                    strokeWidth = 5f
                                )
                            }
                        }
                        Spacer(Modifier.width(6.dp))
                        Column {
                            Text(String.format("%.0f°", angles.azimuthDeg), color = Palette.text,
                                fontSize = 18.sp)
                            Text(tr("Azimut"), color = Palette.dim, fontSize = 10.sp)
                        }
                    }

                    // rangeM and groundM are divided by 1000 for display in km with one decimal;
                    // 12345 gives "12.3" (or "12,3" in a comma locale).
                    Text(tr("Distanz") + " " + String.format("%.1f", angles.rangeM / 1000.0) + " km",
                        color = Palette.text, fontSize = 12.sp)
                    Text(tr("am Boden") + " " + String.format("%.1f", angles.groundM / 1000.0) + " km",
                        color = Palette.dim, fontSize = 11.sp)
                    // The !! here and on observer below cannot fail, since this branch only runs
                    // when angles was computed from both.
                    Text(tr("Sonde") + " " + String.format("%.0f", track!!.last.alt) + " m",
                        color = Palette.text, fontSize = 12.sp)
                    // The translated label and altitude are concatenated first. The whole string
                    // is then used as a format pattern with Locale.US, so the coordinates always
                    // print with a dot and four decimals.
                    Text(
                        (tr("Du") + " " + String.format("%.0f", observer!!.alt) +
                                " m · %.4f, %.4f").format(Locale.US, observer.lat, observer.lon),
                        color = Palette.dim, fontSize = 10.sp
                    )
                }
            }
        }
    }
}
