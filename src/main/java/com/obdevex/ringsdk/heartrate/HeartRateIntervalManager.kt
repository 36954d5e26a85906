/*
 * Queries and sets the ring's health measuring interval. Each method launches in aLifeScope, sends
 * one command and waits for the matching reply. The result is then handed to the callback on the
 * main thread.
 */
package com.obdevex.ringsdk.heartrate

import com.obdevex.aizo.ext.toIntBig
import com.obdevex.ringsdk.be.BaseManager
import com.obdevex.ringsdk.be.replyStatus
import com.obdevex.ringsdk.be.requestReply
import com.obdevex.ringsdk.callback.BCallback

/**
 * 健康测量间隔（分钟）：
 * 查询 3A 13 → 7A 13 当前间隔(2) 默认间隔(2) 个数(1) 个数×可选间隔(2)，大端；
 * 设置 3A 14 间隔(2) → 7A 14 状态（1 成功）
 */
object HeartRateIntervalManager : BaseManager() {

    fun getDeviceMeasureTime(callback: MeasureTimeCallback) {
        aLifeScope.launch {
            val bytes = requestReply(byteArrayOf(0x3A, 0x13), 0x7A13)
            // A missing reply, or one shorter than the fixed 7-byte head, means the callback is
            // never called.
            if (bytes == null || bytes.size < 7) return@launch
            // The count is capped by the bytes actually present. For example, a 13-byte reply that
            // announces 5 entries yields (13-7)/2 = 3.
            val count = minOf(bytes[6].toInt() and 0xFF, (bytes.size - 7) / 2)
            val data = MeasureTimeData(
                bytes.copyOfRange(2, 4).toIntBig(),
                bytes.copyOfRange(4, 6).toIntBig(),
                List(count) { i -> bytes.copyOfRange(7 + i * 2, 9 + i * 2).toIntBig() }
            )
            runMain { callback.measureTime(data) }
        }
    }

    fun setDeviceMeasureTime(measureTime: Int, callback: BCallback) {
        aLifeScope.launch {
            // The interval is sent as two bytes, big-endian.
            val cmd = byteArrayOf(0x3A, 0x14, (measureTime shr 8).toByte(), measureTime.toByte())
            // The callback is always invoked, with true only when the status equals 1.
            val ok = requestReply(cmd, 0x7A14).replyStatus() == 1
            runMain { callback.result(ok) }
        }
    }
}
