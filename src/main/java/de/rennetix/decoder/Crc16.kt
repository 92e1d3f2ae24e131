/*
 * Computes 16-bit CRCs over the slice from..from+len-1 of a byte array. generic shifts MSB-first
 * with polynomial 0x1021 and a caller-chosen start value, and ccitt fixes that start value at
 * 0xFFFF. modbus shifts LSB-first with 0xA001. Neither applies a final XOR, and len = 0 returns
 * the start value unchanged.
 */
package de.rennetix.decoder

/** CRC-16-Varianten. */
object Crc16 {

    /** Generischer MSB-first CRC, Poly 0x1021. */
    fun generic(init: Int, data: ByteArray, from: Int, len: Int): Int {
        var crc = init
        for (i in from until from + len) {
            // The byte is masked so that negative bytes do not sign-extend into the high bits.
            crc = crc xor ((data[i].toInt() and 0xFF) shl 8)
            repeat(8) {
                // The top bit is captured before the shift, which masks the register back to 16
                // bits.
                val hi = crc and 0x8000
                crc = (crc shl 1) and 0xFFFF
                if (hi != 0) crc = crc xor 0x1021
            }
        }
        return crc
    }

    /** CRC-CCITT, Init 0xFFFF. */
    fun ccitt(data: ByteArray, from: Int, len: Int): Int = generic(0xFFFF, data, from, len)

    /** CRC-16 MODBUS (reflektiert, Poly 0xA001, Init 0xFFFF). */
    fun modbus(data: ByteArray, from: Int, len: Int): Int {
        var crc = 0xFFFF
        for (i in from until from + len) {
            // The reflected variant feeds the byte into the low end and tests the bit that falls
            // out on the right.
            crc = crc xor (data[i].toInt() and 0xFF)
            repeat(8) {
                val lsb = crc and 1
                crc = crc ushr 1
                if (lsb != 0) crc = crc xor 0xA001
            }
        }
        return crc and 0xFFFF
    }
}
