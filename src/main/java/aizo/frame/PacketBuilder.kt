/*
 * Wraps a payload in a frame laid out as a two-byte length, a bit-packed header, a two-byte
 * sequence number, the payload and its CRC. buildPacket fixes type 1 and sets sequence, package
 * type and ack to zero.
 */
package aizo.frame

import com.obdevex.aizo.base.AizoBeConfig
import com.obdevex.aizo.ext.sequCopy
import com.obdevex.aizo.ext.toByteBig
import com.obdevex.aizo.ext.toByteString
import com.obdevex.aizo.ext.binaryToBytes

object PacketBuilder {


    fun buildPacket(data: ByteArray): ByteArray {
        return buildFrame(data, 1, 0, 0, 0)
    }

    fun buildFrame(
        allData: ByteArray,
        type: Int, snPosi: Int,
        packageType: Int, ack: Int
    ): ByteArray {
        val protoVer = 2
        val encryType = 0

        val body = allData

        val headInfo = AizoBeConfig.run {
            // The field widths 2+2+4+2+1+2+3 add up to 16 bits, packed in this order before
            // conversion to bytes.
            toByteString(protoVer, 2) +
                toByteString(encryType, 2) +
                toByteString(bleVer, 4) +
                toByteString(type, 2) +
                toByteString(ack, 1) +
                toByteString(packageType, 2) +
                toByteString(0, 3)
        }.binaryToBytes()


        val snByteArray = toByteBig(snPosi, 2)
        val crc = Crc16Calculator.crcBytes(allData)
        // Counts only the payload and the CRC, not the header or the sequence bytes, so a 5-byte
        // body gives 7.
        val totalLen = toByteBig(body.size + crc.size, 2)

        val sequ = arrayOf(totalLen, headInfo, snByteArray, body, crc)

        return ByteArray(totalLen.size + headInfo.size + snByteArray.size + body.size + crc.size).apply {
            sequCopy(sequ, this)
        }
    }
}
