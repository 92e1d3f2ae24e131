/*
 * Connects over TCP to an rtl_tcp server and checks its 12-byte header. It then sends setup
 * commands and streams IQ bytes through read. open must succeed before the setters or read have
 * any effect, because all three streams are null until then. Every command goes through cmd, whose
 * synchronized block keeps concurrent commands from interleaving on the socket.
 */
package de.rennetix.sdr

import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Client fuer das rtl_tcp-Protokoll. Der Server sendet den 12-Byte-Header und
 * danach rohe IQ-Bytes. Steuern per 5-Byte-Kommandos: [cmd][u32 BE]. Geaendert
 * werden Frequenz (1), Samplerate (2), Gain-Modus (3, 0=auto), Gain (4, 1/10 dB),
 * PPM (5) und AGC (8).
 */
class RtlTcpSource(private val host: String, private val port: Int, override val sampleRate: Int = 1_024_000) : IqSource() {
    /**
     * These stay null until open connects.
     */
    private var sock: Socket? = null
    private var out: OutputStream? = null
    private var input: InputStream? = null
    /**
     * Taken from header byte 7, and 0 until open succeeds.
     */
    var tunerType = 0
        private set
    override val label get() = "rtl_tcp $host:$port"

    /**
     * Returns null on success and an error text otherwise. The connect timeout is 4 s and the read
     * timeout 5 s. sock is stored before the header check, so close still releases it when open
     * reports a wrong header.
     */
    override fun open(centerHz: Long): String? { return try {
        val s = Socket()
        s.connect(InetSocketAddress(host, port), 4000)
        s.soTimeout = 5000
        s.receiveBufferSize = 1 shl 20
        sock = s
        input = s.getInputStream()
        out = s.getOutputStream()
        val hdr = ByteArray(12)
        DataInputStream(input).readFully(hdr)
        if (String(hdr, 0, 4) != "RTL0") {
            return "Kein rtl_tcp-Server (Header ${String(hdr, 0, 4)})"
        }
        tunerType = hdr[7].toInt()
        // Order: sample rate, frequency, automatic gain mode, AGC off. Only the low 32 bits are
        // sent, so frequencies up to 4294967295 Hz arrive intact despite toInt.
        cmd(0x02, sampleRate)
        cmd(0x01, centerHz.toInt())
        cmd(0x03, 0) // Gain automatisch
        cmd(0x08, 0) // AGC aus
        null
    } catch (e: Exception) {
        "Verbindung fehlgeschlagen: ${e.message}"
    } }

    /**
     * Sends the command byte, then v big-endian, e.g. cmd(0x05, -3) sends 05 FF FF FF FD. Write
     * errors are swallowed, and before open nothing is sent.
     */
    private fun cmd(c: Int, v: Int) {
        val b = byteArrayOf(
            c.toByte(),
            (v ushr 24).toByte(),
            (v ushr 16).toByte(),
            (v ushr 8).toByte(),
            v.toByte()
        )
        synchronized(this) {
            try {
                out?.write(b)
                out?.flush()
            } catch (_: Exception) {
            }
        }
    }

    override fun setCenter(hz: Long) = cmd(0x01, hz.toInt())

    /**
     * null selects automatic gain mode and then AGC on. A value selects AGC off, manual mode and
     * then the gain, e.g. 29.7 dB becomes 297.
     */
    override fun setGain(gainTenthDb: Int?) {
        if (gainTenthDb == null) {
            cmd(0x03, 0)
            cmd(0x08, 1) // AGC an
        } else {
            cmd(0x08, 0); cmd(0x03, 1); cmd(0x04, gainTenthDb)
        }
    }

    override fun setPpm(ppm: Int) = cmd(0x05, ppm)

    /**
     * Loops until buf is full, so the result is buf.size or -1. On end of stream, a timeout or any
     * exception, the bytes already read are discarded. Before open, the failing input!! is caught
     * as well and also yields -1.
     */
    override fun read(buf: ByteArray): Int {
        var got = 0
        while (got < buf.size) {
            val n = try {
                input!!.read(buf, got, buf.size - got)
            } catch (_: Exception) {
                -1
            }
            if (n < 0) return -1
            got += n
        }
        return got
    }

    /**
     * Closing the socket also closes its streams; any later read returns -1.
     */
    override fun close() {
        try {
            sock?.close()
        } catch (_: Exception) {
        }
    }
}
