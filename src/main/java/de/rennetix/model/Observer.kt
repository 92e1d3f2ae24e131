package de.rennetix.model

/** Beobachterposition. */
data class Observer(
    val lat: Double,
    val lon: Double,
    val alt: Double,
)
