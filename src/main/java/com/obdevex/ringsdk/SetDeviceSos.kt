package com.obdevex.ringsdk

import com.obdevex.ringsdk.be.BtHelper
import com.obdevex.ringsdk.ext.logIx
import com.brinobex.product.util.runIo

/**
 * 设置设备的SOS开关
 * @param   open    要打开还是关闭
 */
suspend fun setDeviceSos(open: Boolean) {
    val b = runIo {
        val b = byteArrayOf(0x81.toByte(), 0x32.toByte(), if (open) 0x01.toByte() else 0x00.toByte())
        // A null reply, or one shorter than three bytes, counts as failure.
        val bb = BtHelper.requestHex(b, 0x8242)
        // 回复的第3个字节为1表示设置成功
        bb != null && bb.size >= 3 && bb[2] == 0x01.toByte()
    }.await()
    // The outcome is only logged, not returned.
    logIx("SOS开关：${b}")
}
