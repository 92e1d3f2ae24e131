/*
 * Draws several layers straight onto the map canvas on each redraw: an optional wind grid, online
 * sondes near the view as diamonds, optional heading arrows along the received track, and an info
 * card for the track's last frame. draw paints these layers in that order, so the grid lies under
 * everything else and the card lies on top. All layers share the six Paint fields below and change
 * their text size, colour and stroke width. Each layer therefore sets what it needs before
 * drawing, and drawGrid turns bold text off again when it finishes. All sizes are scaled by screen
 * density, and the colours come from two helpers that pick a colour band from the speed.
 */
package de.rennetix.ui

import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.RectF
import android.graphics.Typeface

import de.rennetix.decoder.Geo
import de.rennetix.model.SondeFrame
import de.rennetix.model.Track
import de.rennetix.net.SondeHubService
import de.rennetix.net.WindService

import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.Projection
import org.osmdroid.views.overlay.Overlay

/**
 * Zeichnet direkt aufs Kartenfeld (ohne Marker-Objekte):
 *  - das Wettergitter (optional),
 *  - SondeHub-Sonden im Bild als Rauten,
 *  - Windpfeile entlang der eigenen Spur (optional),
 *  - ein Info-Kärtchen zur zuletzt empfangenen Sonde: Typ/ID, Höhe, Steigen, Fahrt, Kurs,
 *    Sat/SNR, Rahmennummer und Position.
 */
internal class SondeOverlay(
    private val track: Track?,
    private val wind: Boolean,
    private val grid: List<WindService.Wind>,
    private val online: List<SondeHubService.Online>,
) : Overlay() {

    /**
     * Every layer sets this paint's colour and stroke width again before using it. The round cap
     * gives arrow shafts and connector lines rounded ends.
     */
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val txt  = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt(); typeface = Typeface.MONOSPACE }
    /**
     * Text is drawn twice at the same position: first with this stroked black paint, then with
     * txt. The wider stroke leaves a dark outline around the white text, which keeps it readable
     * on any map background.
     */
    private val halo = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF000000.toInt(); typeface = Typeface.MONOSPACE; style = Paint.Style.STROKE }
    private val bg   = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xE60E1116.toInt() }
    private val border = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF4FC3F7.toInt(); style = Paint.Style.STROKE }

    /** Wettergitter: Windpfeil (zeigt Wohin), eingefärbt nach Stärke, + m/s-Wert daneben. */
    private fun drawGrid(c: Canvas, d: Float, pj: Projection) {
        txt.textSize = 12f * d; halo.textSize = 12f * d; halo.strokeWidth = 3.5f * d
        txt.isFakeBoldText = true; halo.isFakeBoldText = true
        val p = Point()
        for (w in grid) {
            pj.toPixels(GeoPoint(w.lat, w.lon), p)
            // Pfeillänge wächst mit der Stärke (bis 50 m/s) – der Wert steht zusätzlich daneben
            val len = (24f * d) + (minOf(w.speedMs, 50.0)).toFloat() * 0.7f * d
            val col = gridColor(w.speedMs)
            // WOHIN der Wind weht = FROM + 180°; ungedreht zeigt der Pfeil nach oben (= Nord)
            c.save(); c.translate(p.x.toFloat(), p.y.toFloat())
            // The arrow shows where the wind blows to. For example, fromDeg 270 rotates the canvas
            // to 90, so the arrow points right. The modulo keeps the angle below 360.
            c.rotate(((w.fromDeg + 180.0) % 360.0).toFloat())
            val arrowY = -len / 2f
            // The head's tip sits 9·d above the shaft's top end, and its base sits 4·d below that
            // end, so the head covers the end of the shaft.
            val arrow = Path().apply { moveTo(0f, arrowY - 9f*d); lineTo(-7f*d, arrowY + 4f*d); lineTo(7f*d, arrowY + 4f*d); close() }
            // breiter dunkler Pfeil als Kontur darunter
            line.color = 0xFF000000.toInt(); line.strokeWidth = 7f * d
            c.drawLine(0f, len / 2f, 0f, -len / 2f, line)
            fill.color = 0xFF000000.toInt(); fill.style = Paint.Style.FILL_AND_STROKE; fill.strokeWidth = 3f * d
            c.drawPath(arrow, fill)
            line.color = col; line.strokeWidth = 3.8f * d
            c.drawLine(0f, len / 2f, 0f, -len / 2f, line)
            // Setting FILL and a zero stroke width again matters for later layers: the online
            // diamonds reuse fill and only change its colour.
            fill.color = col; fill.strokeWidth = 0f; fill.style = Paint.Style.FILL
            c.drawPath(arrow, fill)
            // restore undoes the translate and rotate, so the speed label is drawn upright at the
            // unrotated pixel position.
            c.restore()
            // Windstärke in m/s daneben (mit Schatten)
            val label = "%.0f".format(w.speedMs)
            c.drawText(label, p.x + 8f * d, p.y - 6f * d, halo); c.drawText(label, p.x + 8f * d, p.y - 6f * d, txt)
        }
        // Bold is turned off again so that text in the later layers is drawn normally.
        txt.isFakeBoldText = false; halo.isFakeBoldText = false
    }

    override fun draw(c: Canvas, osm: MapView, shadow: Boolean) {
        // Returning on the shadow pass means each layer is painted only once per redraw.
        if (shadow) return
        val d = osm.context.resources.displayMetrics.density
        // Alle Strichstärken, Schriften und Abstände unten werden mit der Displaydichte `d` skaliert.
        val pj = osm.projection
        val p = Point()
        // unter allem anderem: das Wettergitter
        if (wind) drawGrid(c, d, pj)

        // SondeHub-Sonden im sichtbaren Bereich als Rauten, höchstens 60.
        if (online.isNotEmpty()) {
            txt.textSize = 10f * d; halo.textSize = 10f * d; halo.strokeWidth = 3f * d
            val mine = track?.last
            // match is compared by reference below, so only that exact list element gets the
            // larger diamond and the dashed distance line.
            val match = mine?.let { matchOnline(it, online) }
            val dash = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE; color = 0xFFB388FF.toInt(); strokeWidth = 2f * d
                pathEffect = DashPathEffect(floatArrayOf(8f*d, 6f*d), 0f)
            }
            var drawn = 0
            for (o in online) {
                pj.toPixels(GeoPoint(o.lat, o.lon), p)
                // A 50 px margin lets diamonds and labels just outside the edge still be drawn.
                // Entries that are skipped here do not count toward the limit.
                if (p.x < -50 || p.y < -50 || p.x > osm.width + 50 || p.y > osm.height + 50) continue
                // The counter grows only for entries that pass the bounds check. The 61st visible
                // entry ends the loop, so at most 60 are drawn, and the list order decides which
                // ones.
                if (++drawn > 60) break
                val isMatch = o === match
                val s = (if (isMatch) 9f else 7f) * d
                val path = Path().apply { moveTo(p.x.toFloat(), p.y - s); lineTo(p.x + s, p.y.toFloat()); lineTo(p.x.toFloat(), p.y + s); lineTo(p.x - s, p.y.toFloat()); close() }
                fill.color = 0xFFB388FF.toInt(); c.drawPath(path, fill)
                line.color = 0xFFFFFFFF.toInt(); line.strokeWidth = 2f * d; c.drawPath(path, line)
                // The altitude suffix is left out when alt is NaN.
                val label = "ONLINE ${o.serial}" + (if (o.alt.isNaN()) "" else " · %.0f m".format(o.alt))
                c.drawText(label, p.x + s + 3f * d, p.y + 4f * d, halo)
                // The text colour goes back to white because the later labels and the card expect
                // white txt.
                txt.color = 0xFFB388FF.toInt(); c.drawText(label, p.x + s + 3f * d, p.y + 4f * d, txt); txt.color = 0xFFFFFFFF.toInt()

                if (isMatch && mine != null) {
                    val minePos = Point()
                    pj.toPixels(GeoPoint(mine.lat, mine.lon), minePos)
                    c.drawLine(p.x.toFloat(), p.y.toFloat(), minePos.x.toFloat(), minePos.y.toFloat(), dash)
                    val dm = Geo.distance(mine.lat, mine.lon, o.lat, o.lon)
                    val gap = "Δ %.0f m".format(dm)
                    // The distance label sits at the midpoint of the dashed line, moved 6·d to the
                    // right.
                    val mx = (p.x + minePos.x) / 2f + 6f * d
                    val my = (p.y + minePos.y) / 2f
                    c.drawText(gap, mx, my, halo); c.drawText(gap, mx, my, txt)
                }
            }
        }

        val t = track ?: return
        // The arrows and the card both need t.last, so nothing more is drawn for an empty track.
        if (t.points.isEmpty()) return

        // Windpfeile entlang der Spur: Fahrtrichtung der Sonde, farbig nach Horizontalgeschwindigkeit.
        if (wind) {
            txt.textSize = 10f * d; halo.textSize = 10f * d; halo.strokeWidth = 3f * d
            // neuer Pfeil am Spurende, bei einem Höhenwechsel ab 800 m oder spätestens nach 40 Punkten;
            // liegt der vorige Pfeil näher als 90 dp, wird er ersetzt
            val shown = ArrayList<Pair<SondeFrame, Point>>()
            var lastAlt = Double.NaN
            var every = 0
            // Frames without speed or heading are skipped and do not count. For example, at
            // altitudes 0, 300 and 900 m, the first frame starts an arrow, 300 is within 800 m and
            // is skipped, and 900 starts a new arrow.
            t.points.forEachIndexed { i, f ->
                if (f.vH.isNaN() || f.heading.isNaN()) return@forEachIndexed
                every++
                val newArrow = i == t.points.size - 1 || lastAlt.isNaN() ||
                    !(kotlin.math.abs(f.alt - lastAlt) < 800) || every >= 40
                if (!newArrow) return@forEachIndexed
                lastAlt = f.alt
                every = 0
                val pt = Point(); pj.toPixels(GeoPoint(f.lat, f.lon), pt)
                val lastShown = shown.lastOrNull()
                // Only the most recently kept arrow is checked. If it lies closer than 90·d px,
                // the newer frame replaces it.
                if (lastShown != null && kotlin.math.hypot((pt.x - lastShown.second.x).toDouble(), (pt.y - lastShown.second.y).toDouble()) < 90f * d) {
                    shown.removeAt(shown.size - 1)
                }
                shown.add(f to pt)
            }
            for ((f, pt) in shown) {
                // The length grows 0.7·d per m/s and is capped at 40 m/s. For example, 10 m/s
                // gives 27·d.
                val len = (20f + minOf(f.vH, 40.0).toFloat() * 0.7f) * d
                val col = colorFor(f.vH)
                c.save(); c.translate(pt.x.toFloat(), pt.y.toFloat()); c.rotate(f.heading.toFloat())  // 0°=Nord,übliches Bezugssystem
                line.color = 0xFF000000.toInt(); line.strokeWidth = 8f * d
                c.drawLine(0f, len / 2f, 0f, -len / 2f, line)
                line.color = col; line.strokeWidth = 4.5f * d
                c.drawLine(0f, len / 2f, 0f, -len / 2f, line)
                val arrow = Path().apply { moveTo(0f, -len / 2f - 10f*d); lineTo(-9f*d, -len / 2f + 6f*d); lineTo(9f*d, -len / 2f + 6f*d); close() }
                fill.color = col; c.drawPath(arrow, fill)
                c.restore()
                // The label shows the speed, the direction the wind comes from (the heading plus
                // 180°) and the altitude. For example, heading 225 prints "045°" because %03 pads
                // to three digits.
                val wLabel = ("%.0f m/s " + tr("aus") + " %03.0f° · %.0f m").format(f.vH, (f.heading + 180.0) % 360.0, f.alt)
                c.drawText(wLabel, pt.x + 8f * d, pt.y + 26f * d, halo); c.drawText(wLabel, pt.x + 8f * d, pt.y + 26f * d, txt)
            }
        }
        val last = t.last
        pj.toPixels(GeoPoint(last.lat, last.lon), p)

        // --- Info-Kärtchen rechts über der Position ---
        val cardLines = mutableListOf<String>()
        cardLines.add("${tr("EMPFANGEN")}: ${last.type} ${last.id}")
        cardLines.add(tr("Höhe").padEnd(8) + "%.0f m".format(last.alt))
        // Speed, climb and heading lines are only added when the value is not NaN, so the card
        // shrinks to fit the data it has.
        if (!last.vV.isNaN()) cardLines.add(tr("Steigen").padEnd(8) + "%+.1f m/s".format(last.vV))  // %+: Vorzeichen so dass Steigen als +, Sinken als − klar lesbar
        if (!last.vH.isNaN()) cardLines.add(tr("Fahrt").padEnd(8) + "%.1f m/s (%.0f km/h)".format(last.vH, last.vH * 3.6))
        if (!last.heading.isNaN()) cardLines.add(tr("Kurs").padEnd(8) + "%.0f°".format(last.heading))
        run {
            // Sat/SNR nur, wenn die Sonde die Werte liefert; sonst entfällt die Zeile
            val quality = StringBuilder()
            // A negative satellite count means no value. If both values are missing, quality
            // stays empty and the line is dropped.
            if (last.sats >= 0) quality.append("Sat ${last.sats}  ")
            if (!last.snrDb.isNaN()) quality.append("SNR %.0f dB".format(last.snrDb))
            if (quality.isNotBlank()) cardLines.add(quality.toString())
        }
        cardLines.add("#${last.frameNo}  ${"%.5f".format(last.lat)} ${"%.5f".format(last.lon)}")

        txt.textSize = 11f * d
        // The card's height and width come from the text metrics after the size has been set to
        // 11·d, so the card fits its text at any density.
        val lineH = txt.fontSpacing
        // The extra 14·d gives 7·d of padding on each side, which matches the x offset used when
        // the text is drawn.
        val w = cardLines.maxOf { txt.measureText(it) } + 14f * d
        val h = lineH * cardLines.size + 10f * d
        val pad = 16f * d; val edge = 4f * d
        // Kärtchen über der Position, leicht nach rechts versetzt, innerhalb des Kartenfelds gehalten
        val top = (p.y.toFloat() - pad - h)
        // coerceAtLeast keeps the upper bound from falling below the lower one when the card is
        // wider than the map, because coerceIn would throw in that case. For example, with d=2, a
        // map width of 1080 and w=400, a position of x 900 becomes 932 and is clamped to 672.
        val bx = (p.x.toFloat() + pad).coerceIn(edge, (osm.width - w - edge).coerceAtLeast(edge))
        val by = top.coerceIn(edge, (osm.height - h - edge).coerceAtLeast(edge))
        // Verbindungslinie von der Position zur näheren unteren Ecke des Kärtchens
        border.strokeWidth = 1.5f * d
        line.color = 0xFF4FC3F7.toInt(); line.strokeWidth = 1.5f * d
        // The line ends at the bottom-right corner when the position lies right of the card's
        // centre, and at the bottom-left corner otherwise.
        c.drawLine(p.x.toFloat(), p.y.toFloat(), if (p.x > bx + w / 2) bx + w else bx, by + h, line)

        val box = RectF(bx, by, bx + w, by + h)
        c.drawRoundRect(box, 8f*d, 8f*d, bg); c.drawRoundRect(box, 8f*d, 8f*d, border)
        // Each baseline sits one line height lower than the last, and the descent is subtracted so
        // that descenders stay inside the card.
        cardLines.forEachIndexed { i, r -> c.drawText(r, bx + 7f*d, by + 5f*d + lineH * (i + 1) - txt.descent(), txt) }
    }

    /** Pfeilfarbe nach Horizontalgeschwindigkeit (m/s): grün (langsam) → rot (schnell). */
    private fun colorFor(v: Double): Int = when {
        // The bands are below 10, 10 to under 25, 25 to under 40, and 40 or more m/s. Only non-NaN
        // speeds reach this function.
        v < 10 -> 0xFF66BB6A.toInt()
        v < 25 -> 0xFFFFEE58.toInt()
        v < 40 -> 0xFFFFA726.toInt()
        else   -> 0xFFEF5350.toInt()
    }

    /** Farbe fürs Wettergitter nach Windstärke (m/s). */
    private fun gridColor(v: Double): Int = when {
        v < 5  -> 0xFF4DD0E1.toInt()   // türkis
        v < 10 -> 0xFF69F0AE.toInt()   // grün
        v < 20 -> 0xFFFFEE58.toInt()   // gelb
        v < 35 -> 0xFFFFA726.toInt()   // orange
        else   -> 0xFFFF5252.toInt()   // rot
    }
}
