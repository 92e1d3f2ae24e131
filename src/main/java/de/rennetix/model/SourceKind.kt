/*
 * Each receive source carries a display label; SourceConfig defaults to RTL_TCP.
 */
package de.rennetix.model

/** Empfangsquellen. */
enum class SourceKind(val label: String) {
    RTL_TCP("rtl_tcp (RTL-SDR / Airspy-Brücke)"),
    AUTORX_UDP("radiosonde_auto_rx UDP"),
    IQ_FILE("IQ-Datei (.cu8)"),
    SIMULATOR("Debug-Simulator"),
}
