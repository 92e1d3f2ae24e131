/*
 * Builds the main screen. It has a header with start/stop and an optional auto-scan toggle, a
 * status line with a trial countdown, chip rows for panel visibility and track choice, a telemetry
 * line for the selected track, and a panel area below. AppScreen collects the engine flows and
 * picks one or two columns by width. It then passes the visible panels to PanelColumn, which sizes
 * each one, records its on-screen rectangle and supplies tools and drag callbacks through
 * composition locals. Drag state is created once in AppScreen and shared by every column, so a
 * drop can be placed by comparing pointer and panel rectangles in root coordinates.
 */
package de.rennetix.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.rennetix.model.SourceKind
import java.util.Locale

@Composable
fun AppScreen(vm: AppViewModel) {
    val e = vm.engine
    val run by e.running.collectAsState()
    val status by e.status.collectAsState()
    val tracks by e.tracks.collectAsState()
    val selId by e.selectedId.collectAsState()
    val obs by e.observer.collectAsState()
    val autoScan by e.autoScan.collectAsState()
    val scanStatus by e.scanStatus.collectAsState()
    val view = LocalView.current
    // The effect is keyed on run, so it restarts whenever running flips and sets keepScreenOn on
    // the view to the new value; its dispose block does nothing.
    DisposableEffect(run) { view.keepScreenOn = run; onDispose { } }
    // cur is nullable; when it is null, the telemetry line further down is not drawn.
    val cur = selectedTrack(tracks, selId)

    // Globale Overlays
    OnlineFeed(vm, cur, obs)
    TrialExpiredDialog(vm)

    Column(Modifier.fillMaxSize().background(Palette.bg).statusBarsPadding().navigationBarsPadding().padding(6.dp)) {
        // ── Kopfzeile ──
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("RenneTix", Modifier.weight(1f), color = Palette.text, fontSize = 18.sp, maxLines = 1)
            // The scan toggle appears only while running and only for sources other than
            // AUTORX_UDP.
            if (run && vm.kind != SourceKind.AUTORX_UDP) {
                // The band is copied from the view model into the engine before toggling, so a
                // newly started scan uses the current band setting.
                OutlinedButton(onClick = { e.scanBand = vm.scanBand; e.setAutoScan(!autoScan) }, contentPadding = PaddingValues(horizontal = 12.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = if (autoScan) Palette.warn else Palette.accent)) {
                    Text(tr(if (autoScan) "Scan aus" else "Auto Scan"), softWrap = false, maxLines = 1)
                }
                Spacer(Modifier.width(8.dp))
            }
            Button(onClick = { if (run) vm.stop() else vm.start() }, contentPadding = PaddingValues(horizontal = 16.dp),
                colors = ButtonDefaults.buttonColors(containerColor = if (run) Palette.bad else Palette.accent, contentColor = Palette.bg)) {
                Text(tr(if (run) "Stopp" else "Start"), softWrap = false, maxLines = 1)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // While auto scan is on and its status is not blank, the scan status replaces the
            // engine status.
            Text(trs(if (autoScan && scanStatus.isNotBlank()) scanStatus else status),
                Modifier.weight(1f),
                color = if (autoScan) Palette.warn else if (run) Palette.good else Palette.dim, fontSize = 12.sp, maxLines = 1)
            if (run && !vm.unlocked) {
                // Seconds are split into minutes and zero-padded seconds, e.g. 125 gives "⏱ 2:05";
                // below 120 seconds the text turns to the bad colour.
                val left = String.format("⏱ %d:%02d", vm.trialLeftSec / 60, vm.trialLeftSec % 60)
                Text(left, Modifier.padding(start = 8.dp),
                    color = if (vm.trialLeftSec < 120) Palette.bad else Palette.warn, fontSize = 12.sp)
            }
        }

        // ── Panel-Schalter (Zeile 1) ──
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top) {
            // A panel counts as visible only if its map entry is exactly true, so a missing entry
            // shows as unselected.
            PanelId.entries.forEach { id ->
                FilterChip(selected = vm.visible[id] == true, onClick = { vm.toggle(id) },
                    label = { Text(tr(id.label), fontSize = 12.sp) })
            }
        }

        // ── Sonden-Auswahl (Liste) – erscheint nur bei mehreren Empfängen (Zeile 2) ──
        if (tracks.size > 1) {
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top) {
                tracks.values.forEach { t ->
                    AssistChip(onClick = { e.select(t.id) },
                        label = { Text("${t.type} ${t.id}", fontSize = 11.sp) })
                }
            }
        }

        // ── Telemetrie der gewählten Sonde ──
        cur?.let { c ->
            val l = c.last
            // Locale.US keeps dot decimals. A NaN vertical or horizontal speed and a negative
            // satellite count print as "–". For example, vv 3.24 prints "+3.2 m/s".
            val line = "${c.type} ${c.id} · #${l.frameNo} · %.5f %.5f · %.0f m · v %s · h %s · Sats %s".format(
                Locale.US,
                l.lat, l.lon, l.alt,
                if (l.vV.isNaN()) "–" else "%+.1f m/s".format(Locale.US, l.vV),
                if (l.vH.isNaN()) "–" else "%.1f m/s @%.0f°".format(Locale.US, l.vH, l.heading),
                if (l.sats >= 0) l.sats.toString() else "–")
            Text(line, color = Palette.text, fontSize = 11.sp, maxLines = 2)
        }

        Spacer(Modifier.height(4.dp))

        // Drag & Drop zwischen den Spaltenzonen
        val dragId = remember { mutableStateOf<PanelId?>(null) }
        val dragPos = remember { mutableStateOf(Offset.Zero) }
        // Holds this area's top-left corner in root coordinates; the ghost subtracts it from the
        // pointer position, and colAt uses it as the left edge.
        val rootPos = remember { mutableStateOf(Offset.Zero) }
        val rects = remember { mutableStateMapOf<PanelId, Rect>() }

        BoxWithConstraints(modifier = Modifier.fillMaxSize().onGloballyPositioned { rootPos.value = it.positionInRoot() }) {
            // At 600 dp or wider, panels are split into two columns.
            val wide = maxWidth >= 600.dp
            // Width in pixels, so colAt can split root-space pointer x at half of it.
            val rootW = constraints.maxWidth.toFloat()
            val maxH = maxHeight

            // PanelColumn reads this map with getValue, so every PanelId that can appear in a
            // column needs an entry here. The map panel receives online sondes only while
            // mapOnline is set.
            val panels: Map<PanelId, @Composable (Modifier) -> Unit> = mapOf(
                PanelId.RECEIVER to { mod -> SpectrumPanel(e, mod) },
                PanelId.MAP to { mod -> MapPanel(tracks, selId, obs, { e.select(it) }, mod,
                    if (vm.mapOnline) vm.onlineSondes else emptyList(), vm.mapOnline, { vm.mapOnline = !vm.mapOnline }) },
                PanelId.ANGLE to { mod -> AnglePanel(cur, obs, mod) },
                PanelId.SKY to { mod -> SkyPanel(cur, obs, vm.fovDeg, { vm.fovDeg = it }, mod) },
                PanelId.LOG to { mod -> LogPanel(e, mod) },
                PanelId.CONTROL to { mod -> ControlPanel(vm, mod) },
                PanelId.ONLINE to { mod -> OnlinePanel(vm, cur, obs, mod) },
            )

            if (wide) {
                // Order comes from vm.order and is restricted to visible panels; colOf then splits
                // it, with exactly 0 going left and any other or missing value going right.
                val order = vm.order.filter { vm.visible[it] == true }
                val left = order.filter { vm.colOf[it] == 0 }
                val right = order.filter { vm.colOf[it] != 0 }
                Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top) {
                    // An empty column is not composed, so the remaining column takes the whole
                    // width.
                    if (left.isNotEmpty()) PanelColumn(wide, rootW, vm, maxH, dragId, dragPos, rootPos, rects, panels, left,
                        Modifier.weight(1f).fillMaxHeight())
                    if (right.isNotEmpty()) PanelColumn(wide, rootW, vm, maxH, dragId, dragPos, rootPos, rects, panels, right,
                        Modifier.weight(1f).fillMaxHeight())
                }
            } else {
                // In narrow mode colOf is ignored and all visible panels stack in one column.
                val ids = vm.order.filter { vm.visible[it] == true }
                PanelColumn(wide, rootW, vm, maxH, dragId, dragPos, rootPos, rects, panels, ids, Modifier.fillMaxSize())
            }

            // Drag-Ghost
            dragId.value?.let { drid ->
                Box(Modifier.offset { IntOffset((dragPos.value.x - rootPos.value.x - 150.dp.toPx()).toInt(),
                    (dragPos.value.y - rootPos.value.y - 24.dp.toPx()).toInt()) }
                    .size(300.dp, 48.dp)
                    .background(Palette.accent.copy(alpha = 0.35f), RoundedCornerShape(10.dp))
                    .border(2.dp, Palette.accent, RoundedCornerShape(10.dp)),
                    contentAlignment = Alignment.Center) {
                    Text("↕ " + String.format(tr("%s verschieben"), tr(drid.label)), color = Palette.text, fontSize = 14.sp)
                }
            }
        }
    }
}

/**
 * Renders one scrolling column of panels and handles dropping a dragged panel into the shared
 * order.
 */
@Composable
private fun PanelColumn(
    wide: Boolean, rootW: Float, vm: AppViewModel, maxH: Dp,
    dragId: MutableState<PanelId?>, dragPos: MutableState<Offset>, rootPos: MutableState<Offset>,
    rects: SnapshotStateMap<PanelId, Rect>,
    panels: Map<PanelId, @Composable (Modifier) -> Unit>,
    ids: List<PanelId>, modifier: Modifier,
) {
    // The pointer is in root coordinates; left of the area's midpoint gives column 0, otherwise 1.
    // Example: rootPos x 0, rootW 1200, pointer x 700 gives column 1.
    fun colAt(at: Offset): Int = if (at.x < rootPos.value.x + rootW / 2f) 0 else 1
    fun nowDrop(pid: PanelId) {
        val p = dragPos.value
        val targetCol = if (wide) colAt(p) else null
        // In narrow mode targetCol is null, so every visible panel except the dragged one is a
        // candidate; in wide mode only panels of the target column are.
        val candidates = vm.order.filter { it != pid && vm.visible[it] == true && (targetCol == null || vm.colOf[it] == targetCol) }
        // The anchor is the first candidate in order whose recorded centre lies below the pointer.
        // Panels without a rectangle are skipped. Example: centres at y 300 and 700 with the
        // pointer at 500 give the second panel. A pointer below all panels gives a null anchor.
        val anchor = candidates.firstOrNull { a -> rects[a]?.let { p.y < it.center.y } == true }
        // dragId is cleared after dropAt, which hides the ghost.
        vm.dropAt(pid, targetCol, anchor); dragId.value = null
    }
    Column(modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // key(pid) ties each panel's composition state to its id, so it survives reordering.
        for (pid in ids) key(pid) {
            // Each height is the larger of a fixed minimum and a share of the available height.
            // Example: maxH 800 dp in wide mode gives RECEIVER max(250, 360) = 360 dp, while maxH
            // 500 dp in narrow mode gives max(250, 190) = 250 dp.
            val h: Dp? = when (pid) {
                PanelId.RECEIVER -> maxOf(250.dp, maxH * (if (wide) 0.45f else 0.38f))
                PanelId.MAP -> maxOf(320.dp, maxH * (if (wide) 0.62f else 0.55f))
                PanelId.ANGLE -> maxOf(190.dp, maxH * (if (wide) 0.34f else 0.30f))
                PanelId.SKY -> maxOf(320.dp, maxH * 0.55f)
                PanelId.LOG -> maxOf(250.dp, maxH * (if (wide) 0.48f else 0.40f))
                // CONTROL has no fixed height and wraps its content up to 560 dp.
                PanelId.CONTROL -> null
                PanelId.ONLINE -> maxOf(280.dp, maxH * (if (wide) 0.50f else 0.45f))
            }
            // Refreshed on every layout pass in root coordinates, the same space nowDrop compares
            // the pointer against.
            val onRect = Modifier.onGloballyPositioned { c ->
                rects[pid] = Rect(c.positionInRoot(), Size(c.size.width.toFloat(), c.size.height.toFloat()))
            }
            val tools: @Composable RowScope.() -> Unit = { PanelTools(vm, pid, wide) }
            // The first callback starts a drag with the panel id and position, and the second adds
            // movement deltas. The third drops at the pointer, while the fourth clears the drag
            // without calling dropAt.
            val drag = PanelDrag(
                { off -> dragId.value = pid; dragPos.value = off },
                { off -> dragPos.value += off },
                { nowDrop(pid) },
                { dragId.value = null },
            )
            // Tools and drag handlers reach the panel composable through composition locals rather
            // than parameters.
            CompositionLocalProvider(LocalPanelTools provides tools, LocalPanelDrag provides drag) {
                panels.getValue(pid)( (if (h != null) Modifier.fillMaxWidth().height(h) else Modifier.fillMaxWidth().heightIn(max = 560.dp)).then(onRect))
            }
        }
    }
}
