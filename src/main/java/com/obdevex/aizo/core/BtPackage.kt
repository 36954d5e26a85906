/*
 * Builds outgoing BLE frames and decodes incoming ones. For sending, packBytes or packAck call
 * packData, then buildPackageList, splitFrame and buildFrame. buildFrame prepends a length, a
 * bit-packed 16-bit head and a sequence number, and appends a CRC; the frame is then cut into
 * chunks of writeMaxMtu bytes. setWriteMaxMtu must receive a positive size first, because with
 * zero every build returns null. Sequence numbers come from snCounter, whose getter advances on
 * each read, and parseBlePacket decodes one notification into a BlePkgByteCall.
 */
package com.obdevex.aizo.core

import com.obdevex.aizo.base.AizoBeConfig
import com.obdevex.aizo.bean.BlePkgByteCall
import com.obdevex.aizo.ble.ext.alog
import com.obdevex.aizo.ble.ext.alogB
import com.obdevex.aizo.ext.binaryToInt
import com.obdevex.aizo.ext.sequCopy
import com.obdevex.aizo.ext.split
import com.obdevex.ringsdk.ext.bytesToBinary
import com.obdevex.aizo.ext.toByteBig
import com.obdevex.aizo.ext.toByteString
import com.obdevex.aizo.ext.binaryToBytes
import com.obdevex.aizo.ext.toHex
import com.obdevex.aizo.ext.toIntBig
import aizo.frame.Crc16Calculator
import ble.packet.BlePkgByte
import ble.packet.SendPackage
import java.util.concurrent.ConcurrentHashMap

/**
 * 用途：
 * 1. 构建发送的数据包 → 调用 packData()
 * 2. 解析收到的BLE数据 → 调用 parseBlePacket()
 */
class BtPackage {
    /**
     * Eight bytes of framing overhead are subtracted from the MTU, so an MTU of 20 leaves a
     * payload size of 12.
     */
    private val headerLength = 8 // 包头长度

    private val typeHex = 1 // 包头里数据的编码类型

    /**
     * Stays 0 until setWriteMaxMtu is called, and buildFrame refuses to build while it is 0.
     */
    private var writeMaxMtu = 0

    fun getPayloadSize(): Int = writeMaxMtu - headerLength

    fun getWriteMaxMtu(): Int {
        return writeMaxMtu
    }

    var sourceType: Int = 0
    /**
     * The upper bound for sequence numbers is the two bytes read big-endian.
     */
    private val maxSnLazy = lazy { byteArrayOf(0xC7.toByte(), 0xC7.toByte()).toIntBig() }

    fun getMaxSn(): Int = maxSnLazy.value

    /**
     * Reading this property has a side effect: it returns the current value and then increments
     * it.
     */
    var snCounter: Int = 0
        set(value) {
            field = value
        }
        get() {
            // After the maximum has been handed out the stored value is max+1, so the next read
            // resets it and returns 0.
            if (field > getMaxSn())
                field = 0
            return field++
        }
    var defaultPackageType: Int = 0
    var deviceSn: Int = 0

    val packagesByUuid = ConcurrentHashMap<String, BlePkgByte>()

    /**
     * Exceptions from building or splitting are logged and turned into null rather than thrown.
     */
    fun splitFrame(
        allData: ByteArray?,
        type: Int,
        snPosi: Int,
        packageType: Int,
        ack: Int,
        hexType: Int
    ): List<ByteArray>? {
        return try {
            //  组包
            buildFrame(allData, type, snPosi, packageType, ack, hexType)
                ?.let { packetBytes ->
                    //  拆包获得不超过MTU的小packet
                    packetBytes.split(writeMaxMtu)
                }
        } catch (e: Throwable) {
            e.alog()
            null
        }

    }

    /**
     * Negative sizes are clamped to 0, which disables building.
     */
    fun setWriteMaxMtu(writeMaxMtu: Int) {
        this.writeMaxMtu = if (writeMaxMtu < 0) 0 else writeMaxMtu
    }


    /**
     * Consumes one sequence number per call and uses defaultPackageType.
     */
    fun packBytes(
        bytes: ByteArray,
        ack: Int,
        hexType: Int
    ): SendPackage? {
        return packData(bytes, defaultPackageType, nextSn(), ack, hexType)
    }

    /**
     * The default hexType of Int.MIN_VALUE selects the framed layout, while any other value sends
     * the bytes raw.
     */
    fun packData(bytes: ByteArray, packageType: Int, snPosi: Int, ack: Int, hexType: Int = Int.MIN_VALUE): SendPackage? = try {
        // An oversized payload is only logged; it is still framed and split into several MTU
        // chunks.
        if (bytes.size > getPayloadSize()) {
            "BLE发送数据量超出最大MUT".alogB()
        }
        buildPackageList(bytes, typeHex, packageType, snPosi, ack, hexType)?.let {
            SendPackage(it, snPosi)
        }
    } catch (e: Throwable) {
        e.alog()
        null
    }

    fun buildFrame(
        allData: ByteArray?,
        type: Int,
        snPosi: Int,
        packageType: Int,
        ack: Int,
        hexType: Int
    ): ByteArray? {
        // Returns null for null or empty data, a zero MTU, or an MTU no larger than the header.
        return allData?.takeIf { writeMaxMtu > 0 }
            ?.let { data ->
                try {
                    getPayloadSize()
                        .takeIf { payloadSize -> data.isNotEmpty() && payloadSize > 0 }
                        ?.let {
                            // In raw mode the bytes carry no length, head, sequence or CRC.
                            if (hexType != Int.MIN_VALUE) {
                                // 非默认类型时直接返回原始数据，不添加包头
                                data
                            } else {
                                // 1. Head：各字段按位宽拼成 16 位二进制串
                                val headResult: ByteArray? = (
                                        headerFlag.toByteString(2)
                                                + sourceType.toByteString(2)
                                                + AizoBeConfig.bleVer.toByteString(4)
                                                + type.toByteString(2)
                                                + ack.toByteString(1)
                                                + packageType.toByteString(2)
                                                + deviceSn.toByteString(3)
                                        )?.binaryToBytes()
                                // The bit fields add up to 2+2+4+2+1+2+3 = 16 bits, and any other
                                // head length makes the frame null.
                                headResult?.takeIf { result -> result.size == 2 }
                                    ?.let { packHead ->
                                        // 2. Pkg Sequence
                                        val packageSequence = snPosi.toByteBig(2)
                                        // 3. Payload
                                        val payload = data

                                        // 4. CRC
                                        val crcValue = Crc16Calculator.crcBytes(data)

                                        // 5. 长度 = payload + CRC
                                        val vLength = payload.size + crcValue.size
                                        // The length counts only payload and CRC; for example, 10
                                        // payload bytes with a 2-byte CRC give 12 here and an
                                        // 18-byte frame.
                                        val packetCount = vLength.toByteBig(2)
                                        val frameParts = arrayOf(packetCount, packHead, packageSequence, payload, crcValue)
                                        val frame = ByteArray(frameParts.sumOf { it.size })
                                        frameParts.sequCopy(frame)
                                        frame
                                    }
                            }
                        }
                } catch (e: Throwable) {
                    e.alog()
                    null
                }
            }
    }

    fun buildPackageList(
        allData: ByteArray?,
        type: Int,
        packageType: Int,
        snPosi: Int,
        ack: Int,
        hexType: Int
    ): List<ByteArray>? {
        return splitFrame(allData, type, snPosi, packageType, ack, hexType)
    }

    /**
     * Synchronized so that notifications arriving concurrently are decoded one at a time.
     */
    @Synchronized
    fun parseBlePacket(uuid: String, dataValue: ByteArray): BlePkgByteCall? {
        try {
            if (uuid.isEmpty() || dataValue.isEmpty()) {
                return null
            }
            // The prefix holds a length, flags and a sequence number, each 2 bytes; everything
            // after them is taken as payload.
            val payloadSize = dataValue.size - 6 // 总长度减去前三个 2 字节字段
            if (payloadSize <= 0) {
                // A notification of 6 bytes or fewer yields a call with code 1 instead of null.
                return BlePkgByteCall(1)
            } else {
                // 1. 拆分数据包

                val list = dataValue.split(intArrayOf(2, 2, 2, payloadSize))
                if (list.size != 4) {
                    return null
                }
                dataValue.toHex().alogB("收到蓝牙报文")
                // 2. 获取包头数据
                val (firstData, flags, snData, payloadData) = list
                // Bit positions below index the binary string of the 2 flag bytes from its first
                // character.
                val binaryString = flags.bytesToBinary()
                // 取第 11~12 位的二进制字符串
                val substring = binaryString.substring(11, 13).binaryToInt()

                // Packets whose bits 11–12 equal 1 or 3 are ignored.
                if (substring == typeThree || substring == typeOne) {
                    return null
                }
                // 3. 解析值
                val firstDataInt = firstData.toIntBig()
                val status = binaryString.substring(8, 10).binaryToInt()
                val retransmission = binaryString.substring(10, 11).binaryToInt()
                val versionType = binaryString.substring(0, 2).binaryToInt()
                val pkgType = binaryString.substring(2, 4).binaryToInt()
                val vId = binaryString.substring(4, 8).binaryToInt()
                val macPower = binaryString.substring(13, 16).binaryToInt()
                // A new BlePkgByte is created for each notification, and the sequence field is
                // stored as resultCode.
                val blePackage =
                    BlePkgByte(versionType, pkgType, retransmission, vId, firstDataInt)
                blePackage.status = status
                blePackage.resultCode = snData.toIntBig()
                blePackage.addChunk(payloadData ?: return null)
                // Null is returned while the package reports it is incomplete.
                if (blePackage.isComplete) {
                    if (blePackage.ackNumber == 1) {
                        blePackage.resultCode.alogB("需要回复ACK包, sn=")
                    }
                    // 当所有数据包都接收完成后，解析合并后的数据
                    val parseResult = blePackage.parse()
                    // A parse result of 0 means success and the chunks are dropped; any other
                    // value is returned together with the package.
                    if (parseResult == 0) {
                        blePackage.clearChunks()
                        return BlePkgByteCall(blePackage)
                    } else {
                        return BlePkgByteCall(parseResult, blePackage)
                    }
                } else {
                    // 当分包没有接收完不返回数据
                    return null
                }

            }


        } catch (throwable: Throwable) {
            throwable.alog()
        }
        return null
    }

    /**
     * 封装ACK包
     */
    fun packAck(sn: Int, ackData: ByteArray): SendPackage? {
        // Uses the caller's sequence number instead of nextSn, with ack 0 and the default framed
        // layout.
        return packData(ackData, ackPackageType, sn, 0)
    }

    /**
     * Sends the bytes as one unframed chunk, still consuming a sequence number.
     */
    fun packSingle(bytes: ByteArray): SendPackage {
        val sendList = ArrayList<ByteArray>().apply { this.add(bytes) }
        val sn = nextSn()
        val sendPackage = SendPackage(sendList, sn)
        return sendPackage
    }

    /**
     * Each call advances the counter through the snCounter getter.
     */
    fun nextSn(): Int {
        return snCounter
    }


    // 常量定义
    private val headerFlag = 2

    private val reqType = 2

    /**
     * Incoming packets whose bits 11–12 decode to this value are dropped.
     */
    private val typeOne = 1

    private val ackPackageType = 2

    /**
     * Incoming packets whose bits 11–12 decode to this value are also dropped.
     */
    private val typeThree = 3

}
