/*
 * Camera finder for the received sonde. The back camera's live image (camera2 in a TextureView,
 * only while CAMERA is held and the "Kamera" chip is on) fills the panel; the rotation-vector
 * sensor gives the azimuth and elevation of the camera's axis. The sonde's look angles from
 * Geo.look are placed on the image relative to that axis, with fovDeg as the horizontal field of
 * view and the vertical one following from the panel's aspect ratio; the hint line says which way
 * to turn until the sonde lies within the crosshair.
 */
package de.rennetix.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.TextureView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import de.rennetix.decoder.Geo
import de.rennetix.model.Observer
import de.rennetix.model.Track
import java.util.Locale
import kotlin.math.abs

/** Half-width in degrees of the crosshair within which the sonde counts as aimed at. */
private const val AIM_DEG = 3.0

@Composable
fun SkyPanel(track: Track?, observer: Observer?, fovDeg: Float, onFov: (Float) -> Unit, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    var granted by remember {
        mutableStateOf(ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
    }
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it }
    var cameraOn by remember { mutableStateOf(true) }
    // Azimuth and elevation of the camera's axis in degrees; null until the first sensor event.
    var axis by remember { mutableStateOf<Pair<Double, Double>?>(null) }
    val sensors = remember { ctx.getSystemService(SensorManager::class.java) }
    val rotation = remember { sensors?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) }
    DisposableEffect(rotation) {
        val listener = object : SensorEventListener {
            override fun onSensorChanged(e: SensorEvent) {
                val r = FloatArray(9); val cam = FloatArray(9); val o = FloatArray(3)
                SensorManager.getRotationMatrixFromVector(r, e.values)
                // The new Y axis is the back camera's axis, out of the screen's back.
                SensorManager.remapCoordinateSystem(r, SensorManager.AXIS_X, SensorManager.AXIS_Z, cam)
                SensorManager.getOrientation(cam, o)
                axis = (Math.toDegrees(o[0].toDouble()) + 360) % 360 to -Math.toDegrees(o[1].toDouble())
            }
            override fun onAccuracyChanged(s: Sensor?, accuracy: Int) {}
        }
        rotation?.let { sensors?.registerListener(listener, it, SensorManager.SENSOR_DELAY_UI) }
        onDispose { sensors?.unregisterListener(listener) }
    }

    Panel(tr("Point to Sky"), modifier, tools = {
        FilterChip(selected = cameraOn, onClick = { cameraOn = !cameraOn },
            label = { Text(tr("Kamera")) }, modifier = Modifier.height(28.dp))
    }) {
        val look = if (observer != null && track != null) track.points.last().let { Geo.look(observer, it.lat, it.lon, it.alt) } else null
        Text(if (look == null) tr(if (observer == null) "Standort fehlt" else "Keine Sonde")
             else String.format(Locale.US, "%s %.1f°  %s %.1f°", tr("Azimut"), look.azimuthDeg, tr("Elevation"), look.elevationDeg),
            color = if (look == null) Palette.dim else Palette.text, fontSize = 12.sp)
        // Differences of the sonde from the camera's axis: azimuth in -180..180, positive to the right.
        val d = axis?.let { (az, el) -> look?.let { ((it.azimuthDeg - az + 540) % 360 - 180) to it.elevationDeg - el } }
        if (rotation == null) Text(tr("Kein Lagesensor"), color = Palette.bad, fontSize = 12.sp)
        else if (d != null) Text(
            if (abs(d.first) <= AIM_DEG && abs(d.second) <= AIM_DEG) tr("Sonde im Fadenkreuz")
            else listOfNotNull(
                if (abs(d.first) > AIM_DEG) tr(if (d.first > 0) "rechts" else "links") else null,
                if (abs(d.second) > AIM_DEG) tr(if (d.second > 0) "hoch" else "runter") else null,
            ).joinToString(" "),
            color = Palette.good, fontSize = 12.sp)
        Box(Modifier.fillMaxWidth().weight(1f).background(Color.Black), contentAlignment = Alignment.Center) {
            if (granted && cameraOn) CameraPreview(Modifier.fillMaxSize())
            Canvas(Modifier.fillMaxSize()) {
                val c = Offset(size.width / 2f, size.height / 2f)
                drawLine(Palette.accent, Offset(c.x - 20f, c.y), Offset(c.x + 20f, c.y), 2f)
                drawLine(Palette.accent, Offset(c.x, c.y - 20f), Offset(c.x, c.y + 20f), 2f)
                if (d != null) {
                    val vFov = fovDeg * size.height / size.width
                    val p = Offset(c.x + (d.first / fovDeg).toFloat() * size.width, c.y - (d.second / vFov).toFloat() * size.height)
                    drawCircle(if (look!!.elevationDeg >= 0) Palette.good else Palette.bad, 14f, p, style = Stroke(3f))
                }
            }
            if (!granted) Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(tr("Kamerazugriff nötig, um die Sonde im Live-Bild zu markieren."), color = Palette.text, fontSize = 12.sp)
                Button(onClick = { ask.launch(Manifest.permission.CAMERA) }) { Text(tr("Kamera erlauben")) }
            }
        }
        Text(String.format(Locale.US, "%s %.0f°", tr("Bildwinkel"), fovDeg), color = Palette.dim, fontSize = 11.sp)
        Slider(value = fovDeg, onValueChange = onFov, valueRange = 20f..120f)
    }
}

/** The back camera's preview in a TextureView; the camera is closed when the view leaves composition. */
@Composable
private fun CameraPreview(modifier: Modifier) {
    val ctx = LocalContext.current
    // open[0] is the opened camera; disposed stops a camera that opens after the view has gone.
    val open = remember { arrayOfNulls<CameraDevice>(1) }
    var disposed by remember { mutableStateOf(false) }
    AndroidView({ TextureView(it).apply {
        surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            var surface: Surface? = null
            override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) =
                openBackCamera(ctx, Surface(st).also { surface = it }) { cam -> if (disposed) cam.close() else open[0] = cam; !disposed }
            override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {}
            override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
                open[0]?.close(); open[0] = null; surface?.release(); return true
            }
            override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
        }
    } }, modifier)
    DisposableEffect(Unit) { onDispose { disposed = true; open[0]?.close(); open[0] = null } }
}

/** Opens the first back-facing camera and, if [opened] still wants it, sends its repeating preview to [surface]. */
@SuppressLint("MissingPermission")   // only called while CAMERA is held
private fun openBackCamera(ctx: Context, surface: Surface, opened: (CameraDevice) -> Boolean) {
    val cm = ctx.getSystemService(CameraManager::class.java) ?: return
    val id = cm.cameraIdList.firstOrNull {
        cm.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
    } ?: return
    val main = Handler(Looper.getMainLooper())
    cm.openCamera(id, object : CameraDevice.StateCallback() {
        override fun onOpened(cam: CameraDevice) {
            if (!opened(cam)) return
            @Suppress("DEPRECATION")
            cam.createCaptureSession(listOf(surface), object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(s: CameraCaptureSession) {
                    runCatching { s.setRepeatingRequest(cam.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply { addTarget(surface) }.build(), null, null) }
                }
                override fun onConfigureFailed(s: CameraCaptureSession) {}
            }, main)
        }
        override fun onDisconnected(cam: CameraDevice) = cam.close()
        override fun onError(cam: CameraDevice, error: Int) = cam.close()
    }, main)
}
