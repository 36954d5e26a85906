package com.obdevex.ringsdk.be.core

import com.obdevex.aizo.ext.toByteBig
import com.obdevex.aizo.util.AizoComUtil
import com.obdevex.aizo.util.ByteUtil
import com.obdevex.ringsdk.be.BtHelper

/**
 * 文件传输（AC21/AC23/AC25）报文发送
 */
internal object BeDataSend {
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
}
