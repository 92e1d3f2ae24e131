/*
 * Shared Compose pieces for titled panels, plus a helper that picks a track from a map. Panel
 * reads two composition locals. When LocalPanelDrag is provided, the title gets a ≡ prefix and
 * becomes a long-press drag handle that reports a root-based start point, then per-event drag
 * amounts, then end or cancel. LocalPanelTools appends skin tools to the title row. The panel's
 * own tools sit in the title row when the panel is at least 560dp wide, and move to a scrolling
 * second row below that. selectedTrack falls back to the map's last value when the key is null or
 * absent, and returns null for an empty map.
 */
package de.rennetix.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.rennetix.model.Track

/** Drag callbacks for reordering panels; the drag starts with a long press
 *  on the panel title. */
val LocalPanelDrag = compositionLocalOf<PanelDrag?> { null }

/** Extra header tools a skin injects into every panel, appended behind the
 *  panel's own tools. */
val LocalPanelTools = compositionLocalOf<(@Composable RowScope.() -> Unit)?> { null }

/**
 * Clickable glyph used for header tools; because padding comes after clickable, the padded area is
 * part of the tap target.
 */
@Composable
private fun ToolBtn(label: String, onClick: () -> Unit) {
    Text(label,
         color = Palette.dim, fontSize = 16.sp,
         modifier = Modifier.clickable(onClick = onClick)
             .padding(horizontal = 9.dp, vertical = 2.dp))
}

/**
 * Gives the view model a step of -1 or 1 for a move and passes the context flag through unchanged.
 */
@Composable
fun RowScope.PanelTools(vm: AppViewModel, id: PanelId, context: Boolean) {
    // ↑↓ move the panel; ⇄ (only with context) switches it to the other
    // column; ✕ toggles it off.
    ToolBtn("↑") { vm.move(id, -1, context) }
    ToolBtn("↓") { vm.move(id, 1, context) }
    if (context) ToolBtn("⇄") { vm.switchCol(id) }
    ToolBtn("✕") { vm.toggle(id) }
}

/**
 * A titled panel container: a header row with the title and [tools],
 * followed by [content].
 */
@Composable
fun Panel(
    title: String,
    modifier: Modifier = Modifier,
    tools: @Composable RowScope.() -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    Card(
        modifier = modifier,
        colors = CardDefaults.cardColors(containerColor = Palette.card),
        border = BorderStroke(1.dp, Palette.line),
    ) {
        Column(Modifier.padding(8.dp)) {
            // Measures the width the header actually receives, which decides the layout; for
            // example, 400dp gives the compact two-row header and 600dp keeps the tools inline.
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                // On narrow panels the tools move to a second row that
                // scrolls sideways.
                val compact = maxWidth < 560.dp
                Column {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        val drag = LocalPanelDrag.current
                        // Remembered per panel and refreshed after each layout, so a drag start
                        // always uses the title's current root position.
                        var handlePos by remember { mutableStateOf(Offset.Zero) }
                        // The title is the drag handle; its root position turns
                        // the local drag start into a global one.
                        val label = Modifier
                            .weight(1f)
                            .onGloballyPositioned { handlePos = it.positionInRoot() }
                        // The Unit key keeps one gesture detector across recompositions; handlePos
                        // is read through its state, so the detector still sees fresh positions.
                        Text(if (drag != null) "≡ $title" else title, color = Palette.accent,
                             style = MaterialTheme.typography.labelLarge, fontSize = 13.sp,
                             maxLines = 1,
                             modifier = if (drag != null) label.pointerInput(Unit) {
                                 // A press at local (15, 8) on a title placed at root (20, 300)
                                 // starts the drag at (35, 308); later calls pass only the drag
                                 // amount, consumed so other handlers see it as used.
                                 detectDragGesturesAfterLongPress(
                                     onDragStart = { drag.start(handlePos + it) },
                                     onDrag = { c, off -> c.consume(); drag.move(off) },
                                     onDragEnd = { drag.end() },
                                     onDragCancel = { drag.cancel() },
                                 )
                             } else label)
                        // In wide mode the panel's tools come before any skin tools in the same
                        // row.
                        if (!compact) tools()
                        // Tools injected by the skin.
                        LocalPanelTools.current?.invoke(this)
                    }
                    // Only the panel's own tools move down; the skin tools stay in the title row
                    // at every width.
                    if (compact) {
                        Row(
                            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                            verticalAlignment = Alignment.CenterVertically,
                        ) { tools() }
                    }
                }
            }
            Spacer(Modifier.height(4.dp))
            content()
        }
    }
}

/** The selected track, or the last track when none is selected or found. */
fun selectedTrack(tracks: Map<String, Track>, sel: String?): Track? =
    (if (sel != null) tracks[sel] else null) ?: tracks.values.lastOrNull()
