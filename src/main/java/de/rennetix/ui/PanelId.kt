/*
 * The panels of the main screen, with the German title that tr() translates, and the drag
 * callbacks that PanelColumn hands to a panel title through LocalPanelDrag.
 */
package de.rennetix.ui

import androidx.compose.ui.geometry.Offset

enum class PanelId(val label: String) {
    RECEIVER("Empfänger"), MAP("Karte"), ANGLE("Winkel"), SKY("Sky"),
    LOG("Log"), CONTROL("Steuerung"), ONLINE("Online"),
}

/** start gets the pointer in root coordinates, move the drag amount since the last call. */
class PanelDrag(
    val start: (Offset) -> Unit,
    val move: (Offset) -> Unit,
    val end: () -> Unit,
    val cancel: () -> Unit,
)
