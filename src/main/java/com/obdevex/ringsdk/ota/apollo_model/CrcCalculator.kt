package com.obdevex.ringsdk.ota.apollo_model

import java.util.zip.CRC32

object CrcCalculator {

    /**
     * 标准 CRC-32 (IEEE 802.3), 计算 data 的前 len 个字节
     */
    fun calcCrc32(len: Int, data: ByteArray?): Int {
        val crc = CRC32()
        if (data != null) {
            crc.update(data, 0, minOf(len, data.size))
        }
        return crc.value.toInt()
    }
}
