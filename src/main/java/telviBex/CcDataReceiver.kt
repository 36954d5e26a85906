/*
 * Handles CC2B data packets from the device. handlePacket splits off a 24-byte header and
 * acknowledges the packet through sendAck when the device asks for it. It then hands the whole
 * packet to a parser chosen by data type and passes the parsed result to the continuous-measure
 * listener if one is set. It returns 0 for packets it drops and otherwise the data type as a Long.
 */
package telviBex

import com.obdevex.aizo.ext.split
import com.obdevex.aizo.ext.toByteBig
import com.obdevex.aizo.ext.toIntBig
import com.obdevex.aizo.ext.toLongBig
import com.obdevex.aizo.util.ByteUtil
import com.obdevex.ringsdk.be.BtHelper
import com.obdevex.ringsdk.be.core.BeDataReceive
import com.obdevex.ringsdk.data_parser.LovingDataParserUtil
import com.obdevex.ringsdk.data_parser.PpgGsensorDataParserUtil
import com.obdevex.ringsdk.data_parser.RealtimePpiDataParserUtil
import com.obdevex.ringsdk.ext.logBx
import com.obdevex.ringsdk.measure.ContinuousMeasureManager
import com.obdevex.ringsdk.util.TimeUtil

object CcDataReceiver {

    /**
     * The ack is 0xCC 0x2C followed by the packet's timestamp, its one-byte data type and its
     * four-byte packet number, so the reply echoes the values taken from the received header.
     */
    fun sendAck(dataType: Int, datetime: Long, ackPktNum: Int) {
        BtHelper.requestHex(
            ByteUtil.concatAll(
                byteArrayOf(0xCC.toByte(), 0x2C),
                TimeUtil.millisecondTimestampToByteBig(datetime),
                toByteBig(dataType, 1),
                toByteBig(ackPktNum, 4)
            ),
            ""
        )
    }

    fun handlePacket(bytes: ByteArray): Long {
        logBx("收到CC2B数据报文.")
        val len = bytes.size
        if (len < 16) return 0L
        //1, 报文头(2字节)
        //2, 时间戳(8字节)
        //3, 数据类型(1字节)
        //4, 是否需要ack确认(1字节-0表示不需要ack，非0表示需要ack)
        //5, 发送数据的采样频率(1个字节)
        //6, 数据长度(1字节)
        //7, 采样点个数(1字节)
        //8, 本包是第几包(4个字节)
        //9, 本包相对于整个数据报文的时间偏移(4个字节)
        //10, 本秒内包个数(1个字节)
        //11, 实际采样数据(原始数据)
        val headArray = split(bytes, intArrayOf(2, 8, 1, 1, 1, 1, 1, 4, 4, 1, bytes.size - 24))
        if (headArray.size < 10) return 0L
        // A zero timestamp marks the packet as unusable, so it is dropped with 0 before any ack is
        // sent.
        if (BeDataReceive.isAllZero(headArray[1] as ByteArray)) {
            return 0L
        }

        val datetime = toLongBig(headArray[1] as ByteArray)
        val dataType = toIntBig(headArray[2] as ByteArray)
        val ackSwitch = toIntBig(headArray[3] as ByteArray)
        val rate = toIntBig(headArray[4] as ByteArray)
        val itemLen = toIntBig(headArray[5] as ByteArray)
        val dataItemCount = toIntBig(headArray[6] as ByteArray)
        val curPktNum = toIntBig(headArray[7] as ByteArray)
        val timeShift = toIntBig(headArray[8] as ByteArray)
        val pktNumInSecond = toIntBig(headArray[9] as ByteArray)

        logBx("CC2B数据报文, startTime=$datetime, dataType=$dataType, frequency=$rate, dataSize=$itemLen, "
                + "dataNum=$dataItemCount, curPktNum=$curPktNum, timeShift=$timeShift, pktNumInSecond=$pktNumInSecond")

        // The ack goes out before dispatch, and it is sent for unknown data types too.
        if (ackSwitch != 0) {
            sendAck(dataType, datetime, curPktNum)
        }

        when (dataType) {
            161 -> {
                // Each parser gets the full packet, header included, not just the sample bytes.
                val rawData =
                    LovingDataParserUtil.parseRawPkt(bytes)
                logBx("Receive Loving measure data: $rawData")
                // With no listener registered, the parsed data is only logged.
                ContinuousMeasureManager.continuousMeasureListener?.onReceiveData(
                    rawData
                )
            }
            162 -> {
                val rawData =
                    RealtimePpiDataParserUtil.parseRawPkt(bytes)
                logBx("Receive PPI measure data: $rawData")
                ContinuousMeasureManager.continuousMeasureListener?.onReceiveData(
                    rawData
                )
            }
            163 -> {
                val rawData = PpgGsensorDataParserUtil.parseRawPkt(bytes)
                logBx("Receive PPG+Gsensor measure data: $rawData")
                ContinuousMeasureManager.continuousMeasureListener?.onReceiveData(
                    rawData
                )
            }
            else -> {
                logBx("Receive unknown type of data: $dataType")
            }
        }
        return mapDataType(dataType, datetime)
    }

    /**
     * datetime is not used, and the result is just the type, so type 162 returns 162L.
     */
    fun mapDataType(dataType: Int, datetime: Long): Long {
        return dataType.toLong()
    }
}
