package com.obdevex.ringsdk.be.core

import com.obdevex.aizo.ext.toByteBig
import com.obdevex.aizo.util.AizoComUtil
import com.obdevex.aizo.util.ByteUtil
import com.obdevex.ringsdk.be.BtHelper

/**
 * 数据包结束的确认指令
 *
 * [dataType] 数据类型
 * [timeStamp] 数据时间戳
 * [status] 确认的状态
 * */
internal suspend fun sendFileDataEndPktAck(dataType:Int, timeStamp:Long, status:Int):Boolean{
    val headerByte = byteArrayOf(-0x54,0x25)
    // Field order is fixed: header, one-byte type, timestamp, one-byte status.
    val requestByte = ByteUtil.concatAll(
        headerByte,
        dataType.toByteBig(1),
        AizoComUtil.timestampToBytesBigEndian(timeStamp),
        status.toByteBig(1)
    )
    val hexString = ""
    BtHelper.requestHex(requestByte,hexString)
    // Returns true whenever requestHex returns, so it does not report delivery.
    return true
}
