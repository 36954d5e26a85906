/*
 * Builds the body-fat query command through AizoComHelp.getCommod, passing 56 twice plus the query
 * type. It also sends a three-byte acknowledgement whose last byte is the low byte of result.
 */
package telviBex

import com.obdevex.aizo.commend.AizoComHelp
import com.obdevex.aizo.util.ByteUtil
import com.obdevex.ringsdk.be.BtHelper
import com.obdevex.ringsdk.ext.logBx

/**
 * 体脂/体成分报文构造器.
 */
object BodyCompositionCommand {

    fun buildBodyFatRequest(queryType: Byte): ByteArray {
        return AizoComHelp.getCommod(
            56,
            56,
            queryType
        )
    }

    fun sendAck(result: Int) {
        logBx("发送体脂数据接收ACK报文")
        BtHelper.requestHex(ByteUtil.concatAll(byteArrayOf(0x37, 0x03), byteArrayOf(result.toByte())))
    }
}
