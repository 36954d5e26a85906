package com.obdevex.ringsdk.sport

import com.obdevex.aizo.ext.toByteBig
import com.obdevex.aizo.util.AizoComUtil
import com.obdevex.aizo.util.ByteUtil
import com.obdevex.ringsdk.be.BtHelper

/**
 * 运动记录同步的请求与回应（56 xx，设备回复 96 xx，由 BeDataReceive 分发）：
 * 56 41 请求记录 → 9641 记录汇总；56 42 请求明细 → 9642 明细…，9643 结束；
 * 56 43 明细包回应；56 44 结束包回应（设备将该记录标记为已同步）。
 */
object SportHelp {

    /** 请求最早一条未同步的运动记录：56 41 + 时间 */
    fun sendGetSportRecord() {
        BtHelper.requestHex(ByteUtil.concatAll(byteArrayOf(0x56, 0x41), AizoComUtil.getTimeByte()))
    }

    /** 请求运动明细：56 42 + 记录id(8) */
    fun sendGetSportDetailData(id: Long) {
        BtHelper.requestHex(ByteUtil.concatAll(byteArrayOf(0x56, 0x42), id.toByteBig(8)))
    }

    /** 明细包回应：56 43 + 记录id(8) */
    fun sendSportDetailDataAck(id: Long) {
        BtHelper.requestHex(ByteUtil.concatAll(byteArrayOf(0x56, 0x43), id.toByteBig(8)))
    }

    /** 结束包回应：56 44 + 记录id(8) */
    fun sendSportDataEndAck(id: Long) {
        BtHelper.requestHex(ByteUtil.concatAll(byteArrayOf(0x56, 0x44), id.toByteBig(8)))
    }
}
