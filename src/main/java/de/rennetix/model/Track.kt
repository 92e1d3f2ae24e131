/*
 * Groups one sonde's frames under its id and type.
 */
package de.rennetix.model

/** Spur einer Sonde. */
data class Track(val id: String, val type: String, val points: List<SondeFrame>) {
    /**
     * Throws on an empty points list, as List.last() does.
     */
    val last get() = points.last()
}
