/*
 * Sends a three-byte SOS switch command on an IO worker and, after logging, returns whether the
 * reply confirms it.
 */
package com.obdevex.ringsdk

import com.obdevex.ringsdk.be.BtHelper
import com.obdevex.ringsdk.ext.logIx
import com.obdevex.aizo.ble.util.Ktx.runIo

/**
 * 设置设备的SOS开关
 * @param   open    要打开还是关闭
 * @return  设备是否回复设置成功
 */
suspend fun setDeviceSos(open: Boolean): Boolean {
    val b = runIo {
        val b = byteArrayOf(0x81.toByte(), 0x32.toByte(), if (open) 0x01.toByte() else 0x00.toByte())
        // A null reply, or one shorter than three bytes, yields false rather than an index error.
        val bb = BtHelper.requestHex(b, 0x8242)
        // 回复的第3个字节为1表示设置成功
        bb != null && bb.size >= 3 && bb[2] == 0x01.toByte()
    }.await()
    logIx("SOS开关：${b}")
    return b
}
