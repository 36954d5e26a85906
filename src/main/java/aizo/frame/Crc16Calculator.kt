/*
 * Computes a 16-bit CRC that starts at 0xFFFF and updates per byte by swapping bytes, then
 * shifting and xoring; crcBytes returns it as two bytes, high byte first.
 */
package aizo.frame

object Crc16Calculator {

    fun crcBytes(bytes: ByteArray): ByteArray {
        val crc = crc16(bytes, bytes.size)
        return byteArrayOf(
            ((crc and 0xFF00) shr 8).toByte(),
            (crc and 0x00FF).toByte()
        )
    }


    fun crc16(data: ByteArray, length: Int): Int {
        var crc = 0xFFFF // 初始值
        // Only the first length bytes are read, and a length above data.size throws.
        for (i in 0 until length) {
            crc = crc shl 8 or (crc ushr 8) // 交换高低字节
            crc = crc and 0xFFFF
            crc = crc xor (data[i].toInt() and 0xFF)
            crc = crc xor (crc and 0xFF shr 4)
            crc = crc xor (crc shl 12 and 0xFFFF)
            crc = crc xor (crc and 0xFF shl 5 and 0xFFFF)
        }
        return crc and 0xFFFF // 返回最终CRC校验值
    }
}
