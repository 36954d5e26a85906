/*
 * Computes the Ogg page checksum, a table-driven CRC-32 with polynomial 0x04C11DB7 that is fed
 * most-significant bit first, starts from 0 and has no final XOR. The table is built once when the
 * object initialises. Both update methods checksum the whole array and store the result in the
 * page's four checksum bytes, so the caller must already have reserved that slot.
 */
package com.obdevex.ringsdk.util.opusogg

/**
 * OGG CRC校验和计算工具类
 */
object OggCrcUtil {

    /**
     * Entry i is the register value after byte i is shifted through eight polynomial steps; the
     * init block fills it before any method runs.
     */
    val CRC_TABLE = IntArray(256)

    init {
        for (i in 0..255) {
            var r = i shl 24
            for (j in 0..7) {
                // If the top bit is set, the polynomial is XORed in after the shift; bits shifted
                // past 32 are simply dropped.
                if (r and (0x80000000).toInt() != 0) {
                    r = (r shl 1) xor 0x04C11DB7
                } else {
                    r = r shl 1
                }
            }
            CRC_TABLE[i] = r
        }
    }

    /**
     * 计算OGG CRC-32校验和
     * CRC字段的4个字节按0参与计算
     */
    fun calculateOggCRC(data: ByteArray, offset: Int, length: Int, crcOffset: Int): Int {
        var crc = 0

        for (i in offset until (offset + length)) {
            // 当遇到CRC字段时，必须将其当作0处理（但不实际修改数据）
            if (i >= offset + crcOffset && i < offset + crcOffset + 4) {
                // 在计算CRC值时，跳过实际值，当作0处理
                // 即使数据实际不是0，计算时也必须当作0
                crc = (crc shl 8) xor CRC_TABLE[((crc ushr 24) and 0xff)]
            } else {
                // 常规CRC计算
                val byteValue = data[i].toInt() and 0xff
                crc = (crc shl 8) xor CRC_TABLE[((crc ushr 24) and 0xff) xor byteValue]
            }
        }

        return crc
    }

    /**
     * 计算OGG CRC-32校验和并写入数据
     */
    fun updateOggCRC(data: ByteArray, crcOffset: Int) {
        // 计算CRC
        val crc = calculateOggCRC(data, 0, data.size, crcOffset)

        // 写入计算出的CRC值
        data[crcOffset] = (crc and 0xFF).toByte()
        // The checksum is stored low byte first, so 0x11223344 is written as 44 33 22 11.
        data[crcOffset + 1] = ((crc ushr 8) and 0xFF).toByte()
        data[crcOffset + 2] = ((crc ushr 16) and 0xFF).toByte()
        data[crcOffset + 3] = ((crc ushr 24) and 0xFF).toByte()
    }


    /**
     * 计算OGG CRC-32校验和
     * 直接将CRC值写入数据中的正确位置
     * 更新ByteArray中的CRC32校验和
     *
     * @param data 包含需要计算CRC的数据
     * @param crcOffset CRC字段的偏移量
     * @return 写入CRC后的数据
     */
    fun updateOggCRC2(data: ByteArray, crcOffset: Int) : ByteArray {
        // 计算CRC32校验和
        val crc = calculateOggCRC(data, 0, data.size , crcOffset)

        // 将CRC值写入数据中的正确位置
        data[crcOffset] = (crc and 0xFF).toByte()
        data[crcOffset + 1] = ((crc ushr 8) and 0xFF).toByte()
        data[crcOffset + 2] = ((crc ushr 16) and 0xFF).toByte()
        data[crcOffset + 3] = ((crc ushr 24) and 0xFF).toByte()

        // Returns the same array it was given, already modified in place.
        return data
    }
}
