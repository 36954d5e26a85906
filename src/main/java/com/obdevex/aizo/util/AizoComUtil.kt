/*
 * Converts between millisecond timestamps and the device's time encodings, a 6-byte local calendar
 * form and a 4-byte big-endian count of seconds, and decides whether a binding request is
 * encrypted.
 */
package com.obdevex.aizo.util

import com.obdevex.ringsdk.util.TimeUtil
import java.util.Calendar

object AizoComUtil {

    /**
     * 6字节本地时间：[年-2000, 月, 日, 时, 分, 秒]
     */
    fun getTimeByte(timeMillis: Long = System.currentTimeMillis()): ByteArray {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = timeMillis
        // Calendar months start at 0, hence the +1. The year 2024 is sent as 24 (0x18), and each
        // field is truncated to a single byte.
        return byteArrayOf(
            (calendar.get(Calendar.YEAR) - 2000).toByte(),
            (calendar.get(Calendar.MONTH) + 1).toByte(),
            calendar.get(Calendar.DAY_OF_MONTH).toByte(),
            calendar.get(Calendar.HOUR_OF_DAY).toByte(),
            calendar.get(Calendar.MINUTE).toByte(),
            calendar.get(Calendar.SECOND).toByte()
        )
    }

    /**
     * getTimeByte 的逆运算，不足6字节返回0
     */
    fun getTimeLong(timeByte: ByteArray): Long = TimeUtil.timeBytesToLong(timeByte)

    /**
     * 绑定请求是否加密：配置了公司ID时加密
     */
    fun isNeedEncryption(compId: String): Boolean {
        return compId.isNotBlank()
    }

    /**
     * 毫秒时间戳 -> 4字节大端秒数
     */
    fun timestampToBytesBigEndian(timeMillis: Long): ByteArray {
        // Integer division drops the milliseconds, and only the low 32 bits of the seconds are
        // kept; 1500 ms becomes 00 00 00 01.
        val seconds = timeMillis / 1000
        return byteArrayOf(
            (seconds shr 24).toByte(),
            (seconds shr 16).toByte(),
            (seconds shr 8).toByte(),
            seconds.toByte()
        )
    }

    /**
     * 4字节大端秒数 -> 毫秒时间戳
     */
    fun timeBytesToTimestampBigEndian(bytes: ByteArray): Long {
        var seconds = 0L
        for (b in bytes) {
            seconds = (seconds shl 8) or (b.toLong() and 0xFF)
        }
        return seconds * 1000
    }
}
