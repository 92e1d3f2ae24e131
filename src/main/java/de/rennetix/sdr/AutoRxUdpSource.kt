/*
 * Receives JSON datagrams on a UDP port and turns those whose type is payload_summary into
 * SondeFrame objects. open binds the socket with a one-second receive timeout and reports failure
 * as a text instead of throwing. next may only be used after a successful open; it blocks for at
 * most about a second and returns null both on timeout and on any packet that parse rejects. parse
 * sits in the companion object, so it can run without a socket.
 */
package de.rennetix.sdr

import de.rennetix.model.SondeFrame
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.SocketTimeoutException
import java.time.Instant
import org.json.JSONObject

/**
 * Fallback-Quelle: horcht auf auto_rx' JSON-UDP-Broadcast (payload_summary),
 * Standard-Port 55673.
 */
class AutoRxUdpSource(private val port: Int = 55673) {
    private var sock: DatagramSocket? = null

    fun open(): String? = try {
        sock = DatagramSocket(port).apply { soTimeout = 1000 }
        null
    } catch (e: Exception) {
        "UDP-Port $port: ${e.message}"
    }

    /** @return geparster Frame oder null (ungültiges Paket bzw. Timeout). */
    @Throws(IOException::class)
    fun next(): SondeFrame? {
        // Throws IllegalStateException when open never succeeded.
        val s = sock ?: throw IllegalStateException("closed")
        // Datagrams longer than 4096 bytes are cut off by receive, and the cut JSON then fails to
        // parse and yields null.
        val buf = ByteArray(4096)
        val pkt = DatagramPacket(buf, buf.size)
        try { s.receive(pkt) } catch (e: SocketTimeoutException) { return null }
        return parse(String(pkt.data, 0, pkt.length))
    }

    fun close() { sock?.close() }

    companion object {
        fun parse(json: String): SondeFrame? {
            return try {
                val o = JSONObject(json)
                // optString gives an empty string for a missing type, so such packets are dropped
                // as well.
                if (o.optString("type") != "payload_summary") return null
                // Missing callsign, latitude, longitude or altitude throws and ends in the catch.
                // Missing optional fields become NaN or -1. A datetime that is absent or not an
                // ISO-8601 instant falls back to the current time.
                SondeFrame(
                    o.optString("model", o.optString("type")),
                    o.getString("callsign"),
                    o.optInt("frame", -1),
                    runCatching { Instant.parse(o.getString("datetime")).toEpochMilli() }
                        .getOrDefault(System.currentTimeMillis()),
                    o.getDouble("latitude"),
                    o.getDouble("longitude"),
                    o.getDouble("altitude"),
                    o.optDouble("vel_h", Double.NaN),
                    o.optDouble("vel_v", Double.NaN),
                    o.optDouble("heading", Double.NaN),
                    o.optInt("sats", -1),
                    o.optDouble("frequency", Double.NaN),
                    o.optDouble("snr", Double.NaN),
                    "auto_rx",
                )
            } catch (e: Exception) {
                null
            }
        }
    }
}
