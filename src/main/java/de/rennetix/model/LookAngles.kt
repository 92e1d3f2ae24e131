/*
 * Holds a look direction as azimuth and elevation degrees, plus range and ground distance.
 */
package de.rennetix.model

data class LookAngles(
    val azimuthDeg: Double,
    val elevationDeg: Double,
    val rangeM: Double,
    val groundM: Double,
)
