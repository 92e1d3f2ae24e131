/*
 * Turns one sonde state (serial, position, altitude, seconds of day) into the bit stream of a
 * single burst. Six packets with a fixed layout are built, and each is checksummed with the
 * detector's own routine. They are then serialised after a run of 20 ones. The c50 flag selects
 * both the coordinate scaling in nmea and the framing of each byte in burst.
 */
package de.rennetix.sdr

import de.rennetix.dsp.MeteolaborDetector

/**
 * Bursts aus 6 Nachrichten-Paketen (ID 0x14, 0x15 Zeit, 0x16 Lat, 0x17 Lon, 0x64 Seriennr, 0x18
 * Hoehe) je 0x00 0xFF <id> <4 Byte BE> <2 Byte Pruefsumme>. Preamble 20x 1; Datenbits je Byte LSB zuerst,
 * nach jedem Paket 4x 1.
 */
object MeteolaborEncoder {

    /**
     * Result is 9 ints: 0x00, 0xFF, id, the low 32 bits of v big-endian, then two checksum bytes;
     * bits of v above 32 are dropped.
     */
    private fun packet(id: Int, v: Long): IntArray {
        val body = intArrayOf(
            id,
            ((v shr 24) and 0xFF).toInt(),
            ((v shr 16) and 0xFF).toInt(),
            ((v shr 8) and 0xFF).toInt(),
            (v and 0xFF).toInt(),
            0,
            0,
        )
        // checksums sees the 7-entry body while its last two entries are still 0, and those slots
        // are then overwritten with the result.
        val (a, b) = MeteolaborDetector.checksums(body)
        body[5] = a
        body[6] = b
        return intArrayOf(0x00, 0xFF) + body
    }

    /**
     * Grad und Minuten als Dezimalzahl: code50 Grad * 1e7 + Minuten * 1e5,
     * sonst Grad * 1e6 + Minuten * 1e4.
     */
    private fun nmea(deg: Double, code50: Boolean): Long {
        // toInt truncates toward zero, so for negative deg both d and m come out negative.
        // Example: 48.5 gives d=48 and m=30.0, so code50 yields 480000000+3000000=483000000,
        // otherwise 48000000+300000=48300000.
        val d = deg.toInt()
        val m = (deg - d) * 60.0
        return if (code50) {
            d * 10_000_000L + Math.round(m * 100_000.0)
        } else {
            d * 1_000_000L + Math.round(m * 10_000.0)
        }
    }

    fun burst(
        c50: Boolean,
        serial: Long,
        lat: Double,
        lon: Double,
        alt: Double,
        sod: Int,
    ): BooleanArray {
        // The time packet packs sod as decimal hhmmss: 45296 gives 12*10000+34*100+56=123456.
        // Altitude is sent in tenths of a metre.
        val msgs = listOf(
            packet(0x14, 131226),
            packet(0x15, sod / 3600 * 10000L + (sod % 3600) / 60 * 100 + sod % 60),
            packet(0x16, nmea(lat, c50)),
            packet(0x17, nmea(lon, c50)),
            packet(0x64, serial),
            packet(0x18, Math.round(alt * 10.0)),
        )
        val out = ArrayList<Boolean>()
        repeat(20) {
            out.add(true)
        }
        for (m in msgs) {
            for (b in m) {
                // With c50 each byte takes 10 bits: start 0, eight data bits LSB first, stop 1.
                // Otherwise it takes 12 bits: the group 1110, then the eight data bits.
                if (c50) {
                    out.add(false)
                    repeat(8) { k -> out.add(((b shr k) and 1) == 1) }
                    out.add(true)
                } else {
                    out.add(true)
                    out.add(true)
                    out.add(true)
                    out.add(false)
                    repeat(8) { k -> out.add(((b shr k) and 1) == 1) }
                }
            }
            // Only without c50 does each packet get a further 1110 group after its last byte; both
            // modes then append four ones.
            if (!c50) {
                out.add(true)
                out.add(true)
                out.add(true)
                out.add(false)
            }
            repeat(4) { out.add(true) }
        }
        return out.toBooleanArray()
    }
}
