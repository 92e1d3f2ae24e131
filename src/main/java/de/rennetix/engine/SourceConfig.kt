package de.rennetix.engine

import android.net.Uri
import de.rennetix.model.SimType
import de.rennetix.model.SourceKind

/** Komplette Quellen-Konfiguration. */
data class SourceConfig(
    val kind: SourceKind = SourceKind.RTL_TCP,
    // rtl_tcp
    val host: String = "127.0.0.1",
    val port: Int = 1234,
    val centerHz: Long = 404_000_000L,
    val gainTenthDb: Int? = null,
    val ppm: Int = 0,
    // autorx udp
    val udpPort: Int = 55673,
    // iq file
    val fileUri: Uri? = null,
    val fileRate: Int = 1_024_000,
    // simulator
    val simNoise: Double = 0.05,
    val simType: SimType = SimType.RS41,
)
