/*
 * Builds Open-Meteo forecast requests for wind at one or more points, either 10 m surface wind or
 * wind on one pressure level, and parses the replies into Wind records. url, parse and fetch take
 * the same lats, lons and hPa, because parse pairs reply items with points by position. levels
 * lists the supported heights. levelFor picks the index of the level whose approximate altitude is
 * closest to a given altitude.
 */
package de.rennetix.net

import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * Windverhältnisse (Open-Meteo): Bodenwind und Druckflächen-Winde.
 * Eine anonyme, schlüssellose API.
 */
object WindService {

    /** Base address of the API; a setting, so that a local stand-in can answer instead. */
    @Volatile var baseUrl = "https://api.open-meteo.com"

    /**
     * hPa null marks the 10 m surface level; approxAltM is read only by levelFor.
     */
    class Level(val label: String, val hPa: Int?, val approxAltM: Double)

    class Wind(val lat: Double, val lon: Double, val speedMs: Double, val fromDeg: Double)

    /**
     * Ordered from the ground upward; e.g. levelFor(2200.0) gives distances 700 to 1500 and 800 to
     * 3000, so it returns index 2, the 850 hPa level.
     */
    val levels: List<Level> = listOf(
        Level("10 m", null, 0.0),
        Level("925 hPa (~0,8 km)", 925, 800.0),
        Level("850 hPa (~1,5 km)", 850, 1500.0),
        Level("700 hPa (~3 km)", 700, 3000.0),
        Level("500 hPa (~5,5 km)", 500, 5500.0),
        Level("300 hPa (~9 km)", 300, 9200.0),
        Level("200 hPa (~12 km)", 200, 11800.0),
    )

    /** Index der nächstgelegenen Standard-Druckhöhe zu einer Sondenhöhe. */
    fun levelFor(altM: Double): Int = levels.indices.minByOrNull { abs(levels[it].approxAltM - altM) } ?: 0

    fun url(lats: List<Double>, lons: List<Double>, hPa: Int?): String {
        // Each coordinate is written with three decimals and a dot, then comma-joined, so lats and
        // lons must match in length and order.
        val lat = lats.joinToString(",") { "%.3f".format(Locale.US, it) }
        val lon = lons.joinToString(",") { "%.3f".format(Locale.US, it) }
        // Surface wind uses the current block; a pressure level requests hourly values for one
        // forecast hour, which is why parse reads only index 0 of each array.
        val spec = if (hPa == null) "current=wind_speed_10m,wind_direction_10m"
        else "hourly=wind_speed_${hPa}hPa,wind_direction_${hPa}hPa&forecast_hours=1&timezone=GMT"
        return "$baseUrl/v1/forecast?latitude=$lat&longitude=$lon&$spec&wind_speed_unit=ms"
    }

    fun parse(json: String, lats: List<Double>, lons: List<Double>, hPa: Int?): List<Wind> {
        // Antwort: ein Objekt (ein Punkt) oder ein Array (mehrere Punkte)
        val items = if (json.trimStart().startsWith("[")) JSONArray(json)
        else JSONArray().put(JSONObject(json))
        val out = ArrayList<Wind>()
        // Item i is paired with lats[i] and lons[i], which relies on the reply listing points in
        // request order.
        for (i in 0 until items.length()) {
            val o = items.getJSONObject(i)
            val (spd, dir) = if (hPa == null) {
                val c = o.getJSONObject("current")
                c.optDouble("wind_speed_10m", Double.NaN) to c.optDouble("wind_direction_10m", Double.NaN)
            } else {
                val h = o.getJSONObject("hourly")
                h.getJSONArray("wind_speed_${hPa}hPa").optDouble(0, Double.NaN) to
                    h.getJSONArray("wind_direction_${hPa}hPa").optDouble(0, Double.NaN)
            }
            // Points with a missing speed or direction are dropped, so the result can be shorter
            // than the input and its positions no longer match lats.
            if (!spd.isNaN() && !dir.isNaN())
                out.add(Wind(lats[i], lons[i], spd, dir))
        }
        return out
    }

    fun fetch(lats: List<Double>, lons: List<Double>, hPa: Int?): List<Wind> {
        // Same request pattern as the sonde fetch: a non-200 status throws, and the connection is
        // closed in finally.
        val con = (URL(url(lats, lons, hPa)).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000
            readTimeout = 10000
            setRequestProperty("User-Agent", "RenneTix-Android")
        }
        try {
            if (con.responseCode != 200) error("HTTP ${con.responseCode}")
            return parse(con.inputStream.bufferedReader().readText(), lats, lons, hPa)
        } finally {
            con.disconnect()
        }
    }
}
