/*
 * Plays a cu8 recording back as an IqSource, paced to wall-clock time derived from sampleRate.
 * With loop set, the file is reopened through opener when it ends. open records the start time,
 * and each read first sleeps until the bytes already delivered are due before filling the buffer.
 */
package de.rennetix.sdr

import java.io.IOException
import java.io.InputStream

/** Abspiel-Quelle: cu8-Datei ohne aufgesteckten Stick, für Demos/Tests.
 *  Echtzeit (Byte-Rate genau), [loop] damit eine kurze Testaufnahme wie ein Dauerfunk wirkt. */
class FileIqSource(
    private val opener: () -> InputStream,
    override val sampleRate: Int,
    private val name: String,
    private val loop: Boolean = true,
) : IqSource() {
    override val label: String get() = "Datei $name"
    private var inp: InputStream? = null
    private var t0 = 0L
    private var bytesOut = 0L

    override fun open(centerHz: Long): String? = try {
        inp = opener(); t0 = System.nanoTime(); null
    } catch (e: Exception) { "Datei nicht lesbar: ${e.message}" }

    @Throws(IOException::class)
    override fun read(buf: ByteArray): Int {
        // Two bytes per IQ sample. At 1000000 Hz, 2000000 bytes delivered are due after 1e9 ns.
        val due = bytesOut / 2.0 / sampleRate * 1e9          // geplante Wanduhr-Zeit [ns]
        val lag = due - (System.nanoTime() - t0)
        if (lag > 0) {
            try {
                // Sleep is capped at 200 ms, so a read can run ahead of schedule. An interrupt is
                // reported as end of stream.
                Thread.sleep((lag / 1e6).toLong().coerceAtMost(200))
            } catch (e: InterruptedException) {
                return -1
            }
        }
        var n = 0
        while (n < buf.size) {
            // read requires a successful open beforehand.
            val r = inp!!.read(buf, n, buf.size - n)
            if (r < 0) {
                // Without loop, a partial buffer is returned first, and -1 comes on the following
                // call.
                if (!loop) return if (n > 0) n else -1
                inp!!.close(); inp = opener()                // am Ende von vorn
                // When nothing was read yet, one read is taken from the fresh stream, and an empty
                // file ends with -1. Otherwise the short buffer is returned.
                if (n == 0) { n = inp!!.read(buf, 0, buf.size); if (n <= 0) return -1 }
                break                                        // (kurzer Rest)
            }
            n += r
        }
        // The delivered byte count drives the pacing above.
        bytesOut += n
        return n
    }

    override fun close() { try { inp?.close() } catch (_: Exception) {} }
}
