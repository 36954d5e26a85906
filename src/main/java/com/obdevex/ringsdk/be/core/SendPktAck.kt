package com.obdevex.ringsdk.be.core

import com.obdevex.aizo.ext.toByteBig
import com.obdevex.aizo.util.AizoComUtil
import com.obdevex.aizo.util.ByteUtil
import com.obdevex.ringsdk.be.BtHelper

/**
 * 普通数据包的确认指令
 *
 * [dataType] 数据类型
 * [timeStamp] 数据时间戳
 * [dataOffset] 已收到数据偏移
 * [status] 确认的状态
 *
 * */
internal suspend fun sendFileDataPktAck(dataType:Int, timeStamp:Long, dataOffset:Int, status:Int):Boolean{
    val headerByte = byteArrayOf(-0x54,0x23)
    // Field order is fixed: header, one-byte type, timestamp, four-byte offset, one-byte status.
    val requestByte = ByteUtil.concatAll(
        headerByte,
        dataType.toByteBig(1),
        AizoComUtil.timestampToBytesBigEndian(timeStamp),
        dataOffset.toByteBig(4),
        status.toByteBig(1)
    )
    val hexString = ""
    BtHelper.requestHex(requestByte,hexString)
    // Returns true whenever requestHex returns, so it is not a delivery result.
    return true
}
