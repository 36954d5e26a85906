package com.obdevex.ringsdk.be.core

import com.obdevex.aizo.ext.toByteBig
import com.obdevex.aizo.util.AizoComUtil
import com.obdevex.aizo.util.ByteUtil
import com.obdevex.ringsdk.be.BtHelper

/**
 * 请求的数据类型的指令
 */
internal suspend fun sendFileDataRequest(
    dataType:Int, index:Int, timeStamp:Long, rawDataSize:Int
):Boolean{
    val headerByte = byteArrayOf(-0x54,0x21)
    // Field order: header, type, index, timestamp, four-byte size, then four 0xFF padding bytes.
    val requestByte = ByteUtil.concatAll(
        headerByte,
        dataType.toByteBig(1),
        index.toByteBig(1),
        when(timeStamp){
            -1L->{
                // A timestamp of -1 is sent as four 0xFF bytes instead of an encoded time.
                byteArrayOf(-1,-1,-1,-1)
            }
            else->{
                AizoComUtil.timestampToBytesBigEndian(timeStamp)
            }
        },
        rawDataSize.toByteBig(4),
        byteArrayOf(-1,-1,-1,-1)//4字节 0xFF 填充
    )
    val hexString = ""
    BtHelper.requestHex(requestByte,hexString)
    return true
}
