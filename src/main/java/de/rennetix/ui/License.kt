/*
 * Checks an unlock code for the 30-minute trial. No key scheme ships with the app, so every code,
 * empty or not, is refused and the trial limit stays in force.
 */
package de.rennetix.ui

object License {
    @Suppress("UNUSED_PARAMETER")
    fun verify(code: String): Boolean = false
}
