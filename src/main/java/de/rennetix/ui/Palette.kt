/*
 * Colours of the dark UI: text and dim text stay readable on bg and card, and accent, good, warn
 * and bad tell states apart.
 */
package de.rennetix.ui

import androidx.compose.ui.graphics.Color

object Palette {
    val bg = Color(0xFF0F1419)
    val card = Color(0xFF1A2129)
    val line = Color(0xFF33404D)
    val text = Color(0xFFE8EDF2)
    val dim = Color(0xFF9AA8B5)
    val accent = Color(0xFF4FC3F7)
    val good = Color(0xFF9CCC65)
    val warn = Color(0xFFFFB74D)
    val bad = Color(0xFFEF5350)
}
