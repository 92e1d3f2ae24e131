/*
 * Each simulator sonde family carries a display label; IMET, IMS100 and WXR use labels that differ
 * from their names.
 */
package de.rennetix.model

/** Sondenfamilien, die der Debug-Simulator erzeugen kann. */
enum class SimType(val label: String) {
    RS41("RS41"),
    DFM("DFM"),
    IMET("iMet-4"),
    M10("M10"),
    M20("M20"),
    MRZ("MRZ"),
    IMS100("Meisei iMS-100"),
    WXR("Weathex"),
    C50("C50"),
    C34("C34"),
}
