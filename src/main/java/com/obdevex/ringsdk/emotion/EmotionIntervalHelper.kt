/*
 * Reads and writes the automatic PPI measuring interval over the ring link. Each call sends one
 * command on the IO dispatcher and waits for a reply with the expected two-byte header.
 */
package com.obdevex.ringsdk.emotion

import com.obdevex.aizo.ble.ext.tryAwait
import com.obdevex.aizo.ble.util.Ktx
import com.obdevex.ringsdk.be.BtHelper

/**
 * 情绪(PPI)自动测量间隔, 接口单位分钟, 报文中为秒(2字节大端)
 * 查询 21 10 0C -> 21 20 0C <间隔秒2> <默认间隔秒2>
 * 设置 21 11 0C <间隔秒2> -> 21 21 0C <1成功, 0失败>
 */
object EmotionIntervalHelper {

    /**
     * Both the request and the reply carry this type byte at index 2, and it is checked there.
     */
    private const val PPI_TYPE: Byte = 0x0C

    /**
     * @return 测量间隔(分钟), 无有效回复时 -1
     */
    suspend fun getInterval(): Int {
        val reply = Ktx.runIo {
            BtHelper.requestHex(byteArrayOf(0x21, 0x10, PPI_TYPE), byteArrayOf(0x21, 0x20))
        }.tryAwait()
        // A missing reply, a short reply or a reply for another type gives -1.
        if (reply == null || reply.size < 5 || reply[2] != PPI_TYPE) {
            return -1
        }
        // The reply holds seconds in big-endian order, divided by 60 with truncation: 07 08 is
        // 1800 s, which gives 30. A value of 90 s gives 1.
        return (((reply[3].toInt() and 0xFF) shl 8) or (reply[4].toInt() and 0xFF)) / 60
    }

    /**
     * @param interval 测量间隔(分钟)
     */
    suspend fun setInterval(interval: Int): Boolean {
        // Seconds are sent as two bytes, so the value on the wire is seconds mod 65536. For
        // example, 30 minutes is 1800, sent as 07 08.
        val seconds = interval * 60
        val cmd = byteArrayOf(0x21, 0x11, PPI_TYPE, (seconds shr 8).toByte(), seconds.toByte())
        val reply = Ktx.runIo {
            BtHelper.requestHex(cmd, byteArrayOf(0x21, 0x21))
        }.tryAwait()
        // It succeeds only when the status byte after the type is exactly 1.
        return reply != null && reply.size >= 4 && reply[2] == PPI_TYPE && reply[3].toInt() == 1
    }
}
