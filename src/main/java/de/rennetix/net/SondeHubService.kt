/*
 * Asks a public radiosonde tracking API for the sondes near a point and turns the JSON reply into
 * Online records. fetch builds the query URL, sends a GET request and passes the whole body to
 * parse. A non-200 status throws IllegalStateException, and the connection is closed on every
 * path. parse does no network work, so it can also read a stored reply.
 */
package de.rennetix.net

import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.util.Locale
import org.json.JSONObject

/**
 * Live-Sonden von SondeHub (v2).
 * Anonymer Endpunkt: https://api.v2.sondehub.org/sondes
 */
object SondeHubService {

    /** Base address of the API; a setting, so that a local stand-in can answer instead. */
    @Volatile var baseUrl = "https://api.v2.sondehub.org"

    /**
     * One parsed sonde: numeric fields missing from the reply are NaN, timeMs is 0 when the
     * timestamp is missing or cannot be parsed, and uploader is empty when absent.
     */
    class Online(
        val serial: String, val type: String,
        val lat: Double, val lon: Double,
        val alt: Double, val vH: Double, val vV: Double,
        val heading: Double, val freqMhz: Double,
        val timeMs: Long, val uploader: String,
    )

    fun fetch(lat: Double, lon: Double, distanceM: Int): List<Online> {
        /**
         * Locale.US keeps the decimal separator a dot, and coordinates are rounded to two
         * decimals, e.g. 48.1374 becomes 48.14; distanceM is passed on unchanged.
         */
        val url = "$baseUrl/sondes" +
            "?lat=${"%.2f".format(Locale.US, lat)}" +
            "&lon=${"%.2f".format(Locale.US, lon)}" +
            "&distance=$distanceM"
        val con = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000
            readTimeout = 15000
            setRequestProperty("User-Agent", "RenneTix-Android")
        }
        try {
            // Reading responseCode sends the request; error() throws, and the finally block still
            // disconnects.
            if (con.responseCode != 200) error("HTTP ${con.responseCode}")
            return parse(con.inputStream.bufferedReader().readText())
        } finally {
            con.disconnect()
        }
    }

    fun parse(json: String): List<Online> {
        val root = JSONObject(json)
        val out = ArrayList<Online>()
        // The root object maps each serial key to a sonde object; entries without lat or lon are
        // skipped, serial falls back to the key, and type falls back to manufacturer, then "?".
        for (serial in root.keys()) {
            val s = root.getJSONObject(serial)
            if (!s.has("lat") || !s.has("lon")) continue
            out.add(
                Online(
                    serial = s.optString("serial", serial),
                    type = s.optString("type", s.optString("manufacturer", "?")),
                    lat = s.getDouble("lat"), lon = s.getDouble("lon"),
                    alt = s.optDouble("alt", Double.NaN),
                    vH = s.optDouble("vel_h", Double.NaN),
                    vV = s.optDouble("vel_v", Double.NaN),
                    heading = s.optDouble("heading", Double.NaN),
                    freqMhz = s.optDouble("frequency", Double.NaN),
                    // "datetime" ist ISO-8601 in UTC; bei Fehlern 0
                    timeMs = runCatching { Instant.parse(s.getString("datetime")).toEpochMilli() }
                        .getOrDefault(0L),
                    uploader = s.optString("uploader_callsign", ""),
                )
            )
        }
        return out
    }
}
