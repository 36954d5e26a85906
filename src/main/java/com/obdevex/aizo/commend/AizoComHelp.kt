/*
 * Builds the raw byte payloads sent to the watch: notification records, the bind request,
 * timestamped commands, file and OTA chunks, contact packets and dial commands. Each method
 * depends only on its arguments and on values read from AizoComUtil, TimeZoneManager, AizoUtil and
 * AppIdProvider, so calls can come in any order. Several commands share one shape, command bytes
 * followed by AizoComUtil.getTimeByte(). Only the version-1 OTA path wraps its result with
 * PacketBuilder.
 */
package com.obdevex.aizo.commend

import aizo.frame.AppIdProvider
import aizo.frame.PacketBuilder
import com.obdevex.aizo.base.TimeZoneManager
import com.obdevex.aizo.ext.UF8
import com.obdevex.aizo.ext.subStringByByte
import com.obdevex.aizo.ext.toByteArraryByByte
import com.obdevex.aizo.ext.toByteBig
import com.obdevex.aizo.ext.toByteSmall
import com.obdevex.aizo.sdk.bean.ContactInfo
import com.obdevex.aizo.util.AizoComUtil
import com.obdevex.aizo.util.AizoUtil
import com.obdevex.aizo.util.ByteUtil
import java.io.UnsupportedEncodingException

object AizoComHelp {

    /**
     * Attribute ids, written as the first byte of each record that getContentBytes builds.
     */
    private const val APPID: Byte = (0).toByte()
    private const val TITLE: Byte = (1).toByte()
    private const val CONTENT: Byte = (3).toByte()

    fun getAncsBytes(appid: String, title: String, content: String, writeMaxMtu: Int): ByteArray {
        val fixByte: ByteArray = byteArrayOf(
            1.toByte(),
            1.toByte(),
            2.toByte(),
            3.toByte(),
            4.toByte()
        )
        val appidByte = getContentBytes(APPID, appid)
        val titleByte = getContentBytes(TITLE, title)
        // This is the space left for the content record after the 5 fixed bytes, both earlier
        // records and 15 more bytes. For example, an MTU of 244 with an 8-byte app-id record and a
        // 13-byte title record gives 244-5-8-13-15 = 203.
        val contentMaxLength = writeMaxMtu - 5 - appidByte.size - titleByte.size - 15
        var tContent = content
        // Only over-budget content is cut, and the cut counts bytes rather than characters. If
        // UnsupportedEncodingException is thrown, the full content is kept.
        if (content.toByteArray(Charsets.UTF_8).size > contentMaxLength) try {
            tContent = content.subStringByByte(UF8(), contentMaxLength)
        } catch (_: UnsupportedEncodingException) {
        }
        val contentByte = getContentBytes(CONTENT, tContent)
        return ByteUtil.concatAll(fixByte, appidByte, titleByte, contentByte)
    }

    /**
     * Each record is an id byte, a 2-byte length from toByteSmall, then the UTF-8 bytes. A 5-byte
     * string gives 1+2+5 = 8 bytes.
     */
    fun getContentBytes(attributeId: Byte, content: String): ByteArray {
        val attributeIdByte: ByteArray = byteArrayOf(attributeId)
        val contentByte: ByteArray = content.toByteArray(Charsets.UTF_8)
        val contentLenByte: ByteArray = contentByte.size.toByteSmall(2)
        return ByteUtil.concatAll(attributeIdByte, contentLenByte, contentByte)
    }

    fun getBindRequest(compId: String, timeArray: ByteArray): ByteArray {
        val tReqBindArray1 = byteArrayOf('0'.code.toByte(), '0'.code.toByte())
        // The flag byte is 1 when AizoComUtil.isNeedEncryption reports it for compId, and 0
        // otherwise.
        val tReqBindArray2 = byteArrayOf(
            if (AizoComUtil.isNeedEncryption(compId)) (1).toByte() else (0).toByte()
        )

        // These parts are appended in order: the time bytes, one byte each for time-zone index,
        // language and rom, then the app id and a semicolon-delimited tail that ends with compId.
        val tReqBindArray3 = listOf(
            timeArray,
            TimeZoneManager.getTimeZoneIndex(TimeZoneManager.getSystemTimeZoneOffset()).toByteBig(1),
            AizoUtil.getLanguage().toByteBig(1),
            AizoUtil.rom.toByteBig(1),
            AppIdProvider.getAppId().toByteArray(Charsets.UTF_8),
            ";2.1.2;$compId;".toByteArray(Charsets.UTF_8),
        )

        return tReqBindArray1 + tReqBindArray2 + tReqBindArray3.reduce { sum, byteArray -> sum + byteArray }
    }

    /**
     * Puts the command bytes before the current time bytes; getStepInfo and getWatchInfo build on
     * this.
     */
    fun getCommod(vararg cmd: Byte): ByteArray {
        return cmd + AizoComUtil.getTimeByte()
    }

    fun getStepInfo(): ByteArray {
        return getCommod(51.toByte(), 51.toByte())
    }

    /**
     * Here the chunk length gets one byte, while senBigFile uses two.
     */
    fun sendFile(byteArray: ByteArray, current: Int, total: Int): ByteArray {
        val commandBytes = byteArrayOf(
            33.toByte(),
            33.toByte()
        )
        val fileLength = byteArray.size.toByteBig(1)
        val currentNumber = current.toByteBig(4)
        val totalNumber = total.toByteBig(4)
        // The total comes before current in the output, even though the parameters list them the
        // other way. A 100-byte chunk gives 2+4+4+1+100 = 111 bytes.
        val allByteArray = commandBytes + totalNumber + currentNumber + fileLength + byteArray
        return allByteArray
    }


    fun senBigFile(byteArray: ByteArray, current: Int, total: Int): ByteArray {
        val commandBytes = byteArrayOf(
            33.toByte(),
            42.toByte()
        )
        val fileLength = byteArray.size.toByteBig(2)
        val currentNumber = current.toByteBig(4)
        val totalNumber = total.toByteBig(4)
        val allByteArray = commandBytes + totalNumber + currentNumber + fileLength + byteArray
        return allByteArray
    }

    /**
     * Version 1 builds the two-byte-length chunk and frames it with PacketBuilder; any other
     * version returns byteArray unchanged.
     */
    fun getSendOtaByteArray(versionCode: Int, byteArray: ByteArray, current: Int, total: Int, crc: ByteArray? = null): ByteArray {
        return if (versionCode == 1) {
            val aizoSendOtaData = senBigFile(byteArray, current, total)
            PacketBuilder.buildPacket(aizoSendOtaData)
        } else {
            byteArray
        }
    }


    fun getContactByteArrayList(contactInfoList: List<ContactInfo>): ArrayList<ByteArray> {
        val byteArrayList = ArrayList<ByteArray>()
        val contactLength = contactInfoList.size.toByte()
        // The header holds two command bytes, the contact count (toByte keeps only its low 8
        // bits), the packet count (0 until set below) and a 1-based packet index.
        var contactByteArray = byteArrayOf(
            35.toByte(),
            18.toByte(),
            contactLength,
            0.toByte(),
            1.toByte()
        )
        val replacePart = ";".toByteArray(Charsets.UTF_8)

        if (contactInfoList.isNotEmpty()) {
            for (i in contactInfoList.indices) {
                // Each contact is encoded as its name bytes (with a limit of 40 passed to
                // toByteArraryByByte), then ';', then the number in UTF-8.
                val nameArray = contactInfoList[i].name.toByteArraryByByte(UF8(), 40)
                val replace = replacePart + contactInfoList[i].number.toByteArray(Charsets.UTF_8)
                val currentContactBytes = nameArray + replace
                when {
                    byteArrayList.isEmpty() -> {
                        byteArrayList.add(contactByteArray + currentContactBytes)
                    }
                    else -> {
                        val lastByteArray = byteArrayList.last()
                        // start a new packet once the current one would exceed 210 bytes
                        if (lastByteArray.size + currentContactBytes.size > 210) {
                            // Using + allocates a new array, so each packet gets its own copy of
                            // the header, which lets the loop below set bytes 3 and 4 per packet.
                            byteArrayList.add(contactByteArray + currentContactBytes)
                        } else {
                            // Contacts sharing a packet are joined by another ';', so the body
                            // reads name;number;name;number.
                            byteArrayList[byteArrayList.lastIndex] = lastByteArray + replacePart + currentContactBytes
                        }
                    }
                }
            }

            // write packet count and 1-based packet index into every header
            val packetCount = byteArrayList.size.toByte()
            for (i in byteArrayList.indices) {
                byteArrayList[i][3] = packetCount
                byteArrayList[i][4] = (i + 1).toByte()
            }
        }else{
            // With no contacts, one header-only packet is returned with a count of 0, a packet
            // count of 0 and an index of 1.
            byteArrayList.add(contactByteArray)
        }
        return byteArrayList
    }

    fun getWatchDials(): ByteArray {
        return byteArrayOf(16.toByte(), 39.toByte())
    }

    /**
     * The dial id follows the two command bytes as raw UTF-8, with no length field and no time
     * bytes.
     */
    fun switchWatchDials(dialId: String): ByteArray {
        val dialIdArray = dialId.toByteArray(Charsets.UTF_8)
        val array = byteArrayOf(16.toByte(), 49.toByte())
        val data = array + dialIdArray
        return data
    }

    fun getFileCommodHeadArray(cmd: ByteArray): ByteArray {
        val aizoBtCommendSend: ByteArray = cmd + AizoComUtil.getTimeByte()
        return aizoBtCommendSend
    }

    /**
     * Sends a three-byte command whose last byte is fileCmd, followed by the time bytes.
     */
    fun getWatchInfo(fileCmd: Byte): ByteArray {
        val tTep1 = getCommod(56.toByte(), 56.toByte(), fileCmd)
        return tTep1
    }
}
