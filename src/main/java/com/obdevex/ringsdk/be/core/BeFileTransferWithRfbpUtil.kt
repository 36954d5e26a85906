/*
 * Receives a file sent as numbered data packets (AC22), keeps them in an in-memory map keyed by
 * packet number, and on the end notice (AC24) checks, merges and saves them. The object's state
 * (dataType, fileTime, pktTotalNum, continuousPktNum, the packet map and pktMerging) describes one
 * file at a time, and dataType 0 with fileTime 0 marks an empty cache. receiveFileDataPkt starts
 * or checks that state and stores packets, while checkMissingPkts and checkPktContinuity find gaps
 * and send resend or completion acks. receiveFileDataEndPkt hands a matching transfer to
 * pktCacheCheckAndProcess. That method merges payloads in packet order, checks an optional sum
 * modulo 65536, sends the end ack (AC25), resets the state, asks for the next file when one is
 * pending and saves the bytes through VoiceRecordManager.
 */
package com.obdevex.ringsdk.be.core

import ring.filename.FileNameMaker
import com.drake.serialize.serialize.SerialLazyDelegate
import com.obdevex.aizo.ble.ext.tryAwait
import com.obdevex.aizo.ble.util.Ktx
import com.obdevex.aizo.ext.binaryToBytes
import com.obdevex.aizo.ext.split
import com.obdevex.aizo.ext.toIntBig
import com.obdevex.aizo.ext.toLongBig
import com.obdevex.aizo.util.AizoComUtil
import com.obdevex.ringsdk.bean.BeFileDataWithRfbpPktCache
import com.obdevex.ringsdk.bean.FileInfoBean
import com.obdevex.ringsdk.bean.FileUploadStateBean
import com.obdevex.ringsdk.bean.RawDataPktMc
import com.obdevex.ringsdk.ext.bytesToBinary
import com.obdevex.ringsdk.ext.logBx
import com.obdevex.ringsdk.util.TimeUtil
import com.obdevex.ringsdk.voicerecord.VoiceRecordManager
import com.obdevex.aizo.ble.util.ALifeScope
import com.tencent.mmkv.MMKV
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.round

object BeFileTransferWithRfbpUtil {

    /**
     * Guards pktCacheCheckAndProcess so a second end notice cannot merge the same cache while a
     * merge is running; every path out of the merge clears it.
     */
    private var pktMerging: Boolean = false

    // 1-opus
    private var dataType = 0
    /**
     * Together with dataType, a value of 0 means no transfer is in progress; both checks in
     * receiveFileDataPkt and receiveFileDataEndPkt rely on this.
     */
    private var fileTime = 0L
    private var pktTotalNum = 0
    /**
     * Highest packet number up to which every packet from 1 is known to be cached. Only
     * checkPktContinuity moves it forward, so each scan resumes after it instead of starting again
     * at 1.
     */
    private var continuousPktNum = 0
    private val timeoutMillis = 1000L


    //缓存传输的文件数据
    private val lifeScope = ALifeScope()
    /**
     * Keyed by packet number. A duplicate or resent packet replaces the earlier entry, so the size
     * counts distinct packet numbers.
     */
    private val fileDataPktCacheMap by lazy { ConcurrentHashMap<Int, RawDataPktMc>() }

    /**
     * The delegate is built when the object is first used, so a null default MMKV instance throws
     * at that point.
     */
    private var filePktCacheMap: BeFileDataWithRfbpPktCache by SerialLazyDelegate(
        BeFileDataWithRfbpPktCache(0L, 0L, 0, 0, 1, 0, ConcurrentHashMap<Int, RawDataPktMc>(HashMap())),
        BeFileDataWithRfbpPktCache::class.java,
        null,
        MMKV.defaultMMKV() ?: throw IllegalStateException("MMKV.defaultMMKV() == null, handle == 0 ")
    )

    /**
     * Clears the cache before storing the new header values, so packets of an earlier file never
     * mix with the new one.
     */
    fun startTransfer(dataType: Int, time: Long, pktTotalNum: Int) {
        fileDataPktCacheMap.clear()
        this.dataType = dataType
        fileTime = time
        this.pktTotalNum = pktTotalNum
        continuousPktNum = 0
    }

    fun reset() {
        fileDataPktCacheMap.clear()
        dataType = 0
        fileTime = 0
        pktTotalNum = 0
        continuousPktNum = 0
    }

    /**
     * Returns the stored packet number, or 0 when the packet is too short or its type and time do
     * not match the current transfer.
     */
    suspend fun receiveFileDataPkt(bytes: ByteArray): Int {

        """收到文件数据报文 AC22""".logBx()

        // 24 bytes is the sum of the fixed field widths below; anything shorter has no room for a
        // payload.
        if (bytes.size < 24) {
            return 0
        }

        // Field offsets follow from the widths: type at 2, time at 3, total at 7, packet number at
        // 11, last flag at 15, payload length at 16–17, resend flag at 18, file numbers at 19–21.
        // The payload starts at 24, which matches parsePktCount and extractPktPayload.
        val fields = bytes.split(
            intArrayOf(2, 1, 4, 4, 4, 1, 2, 1, 3, 2, bytes.size - 24)
        )

        val dataType = fields[1].toIntBig()
        val fileTime = AizoComUtil.timeBytesToTimestampBigEndian(fields[2])
        val pktTotalNum = fields[3].toIntBig()
        val curPktNum = fields[4].toIntBig()
        val isLastPkt = fields[5].toIntBig()
        val dataLength = fields[6].toIntBig()
        val isResendPkt = fields[7].toIntBig()
        var curFileNum = 0
        var totolFileNum = 0
        // The 3-byte field is split into 12 bits each: the first part is a zero-based file index,
        // made one-based here, and the rest is the total file count. All zeros leaves both at 0.
        if (!BeDataReceive.isAllZero(fields[8])) {
            val bin = fields[8].bytesToBinary()
            curFileNum = bin.substring(0, 12).binaryToBytes().toIntBig() + 1
            totolFileNum = bin.substring(12).binaryToBytes().toIntBig()
        }

        """AC22数据报文, dataType=$dataType, fileTime=$fileTime, pktTotalNum=$pktTotalNum, curPktNum=$curPktNum, isLastPkt=$isLastPkt, isResendPkt=$isResendPkt, dataLength=$dataLength, curFileNum=$curFileNum, totolFileNum=$totolFileNum""".logBx()

        // Packet 1 restarts the cache only when type or time changed. A repeat of packet 1 for the
        // same file keeps what was already received.
        if (curPktNum == 1) {
            if (dataType != this.dataType || fileTime != this.fileTime) {
                logBx("""文件类型和文件时间与缓存不一致，重置文件缓存，开始新的文件传输""")

                reset()
                startTransfer(dataType, fileTime, pktTotalNum)
            }
        } else {
            // A later packet with an empty cache adopts that packet's header, so the transfer can
            // go on even if packet 1 never arrived.
            if (this.dataType == 0 && this.fileTime == 0L) {
                logBx("""本地缓存为空，是新的文件传输（第一包可能丢了），重置文件缓存""")
                reset()
                startTransfer(dataType, fileTime, pktTotalNum)
            } else {
                if (dataType != this.dataType || fileTime != this.fileTime) {
                    logBx("""文件类型或文件时间与本地缓存不一致，错误的AC22报文，直接丢弃""")
                    return 0
                }
            }
        }

        logBx("""文件报文缓存队列：数据类型=$dataType, fileTime=$fileTime, 缓存队列中报文数量=${fileDataPktCacheMap.size}""")

        // The key comes from the packet's own number. This is why mapToList and checkPktContinuity
        // can look packets up by sequence.
        fileDataPktCacheMap[curPktNum] = RawDataPktMc(
            buildFileKey(dataType, fileTime),
            fileTime,
            dataType,
            1,
            1,
            curPktNum,
            isLastPkt,
            fields,
            bytes
        )

        logBx("""文件报文插入后，数据类型=$dataType, fileTime=$fileTime, 缓存队列中报文数量=${fileDataPktCacheMap.size}""")

        val state = FileUploadStateBean()
        state.curFileName = fileTime.toString()
        state.curFileTime = fileTime
        // Progress uses distinct cached packets against this packet's total and is clamped to
        // 0..100. For example, 1 of 3 packets gives round(33.3) = 33.
        state.curFileProgress = round(100f * fileDataPktCacheMap.size / pktTotalNum).toInt().coerceIn(0, 100)
        state.curFileNum = curFileNum
        state.totalFiles = totolFileNum

        VoiceRecordManager.updateFileUploadState(state)

        if (curPktNum == pktTotalNum && isLastPkt == 1) {
            logBx("""是最后一个文件数据报文AC22，且报文已接收全""")
        }

        // After a resent packet arrives, checkMissingPkts either asks for the next gap or
        // acknowledges completion.
        if (isResendPkt == 1) {
            curPktNum.logBx("""收到重传报文""")
            checkMissingPkts()
            return curPktNum
        }

        return curPktNum
    }

    /**
     * Returns null only while both time and total are zero, which is the state that reset leaves.
     */
    fun getFileInfo(): FileInfoBean? {
        if (fileTime == 0L && pktTotalNum == 0) {
            return null
        }
        val fileInfoBeanMc = FileInfoBean()

        val fileName = FileNameMaker.buildFileName(dataType, fileTime)
        fileInfoBeanMc.fileName = fileName
        fileInfoBeanMc.fileType = dataType
        fileInfoBeanMc.fileTime = fileTime
        return fileInfoBeanMc
    }

    /**
     * The type argument is not read. The request always asks for a fresh transfer from packet 1
     * with time -1, and success clears the cache through sendFileDataRequest.
     */
    suspend fun requestFileDataSync(type: Int): Boolean {
        return sendFileDataRequest(1, 1, -1L, 1, 1)
    }

    /**
     * Returns false without sending anything when the requested type is not the cached one.
     */
    suspend fun requestPktsForType(type: Int): Boolean {
        // 只请求和当前缓存文件匹配类型的报文
        if (type != dataType) {
            return false // 类型不匹配，不请求
        }

        // 计算缓存的最大包序号
        val maxPktNum = fileDataPktCacheMap.entries.maxOfOrNull { it.key }
        // Resumes after the highest cached packet, clamped to the total. With packets up to 5 of
        // 10 the request starts at 6, with 10 of 10 it starts at 10, and an empty cache starts at
        // 1.
        var nextPkt = (maxPktNum ?: 0) + 1
        if (nextPkt > pktTotalNum) {
            nextPkt = pktTotalNum
        }
        return sendFileDataRequest(2, dataType, fileTime, 1, nextPkt)
    }


    /**
     * transType 1 asks for a new file and transType 2 continues the cached one. pktAckFreq is not
     * passed on to BeDataSend.
     */
    suspend fun sendFileDataRequest(
        transType: Int,
        dataType: Int,
        datetime: Long,
        pktAckFreq: Int,
        pktStartNum: Int
    ): Boolean {

        TimeUtil.getTimeStr1(System.currentTimeMillis()).logBx(
            """开始同步录音文件数据"""
        )

        val result = Ktx.runIo {
            BeDataSend.sendFileDataRequest(transType, dataType, datetime, pktStartNum)
        }.tryAwait()
        // A failed or null await counts as failure. Only a successful new-file request (transType
        // 1) clears the cache, so a failed one keeps the packets.
        val success = result ?: false
        if (success && transType == 1) {
            reset()
        }

        return success

    }


    /**
     * pktAckFreq 0 is used below to ask for a resend of ackPktNum, and 1 to acknowledge that all
     * pktTotalNum packets arrived.
     */
    suspend fun sendFileDataPktAck(
        dataType: Int,
        datetime: Long,
        ackPktNum: Int,
        pktAckFreq: Int
    ): Boolean {
        return Ktx.runIo {
            BeDataSend.sendFileDataPktAck(dataType, datetime, ackPktNum, pktAckFreq)
        }.tryAwait() ?: false
    }


    /**
     * isComplete 1 reports the file was received and accepted, and 0 reports failure.
     */
    suspend fun sendFileDataEndPktAck(dataType: Int, datetime: Long, isComplete: Int): Boolean {
        return Ktx.runIo {
            BeDataSend.sendFileDataEndPktAck(dataType, datetime, isComplete)
        }.tryAwait() ?: false
    }

    /**
     * AC24
     */
    suspend fun receiveFileDataEndPkt(bytes: ByteArray): Int {

        TimeUtil.getTimeStr1(System.currentTimeMillis()).logBx("""收到文件数据传输结束通知报文 AC24""")

        if (bytes.size < 20) {
            return 0
        }
        // The widths add up to the 20-byte minimum: type at 2, time at 3, packet total at 7, an
        // 8-byte checksum at 11 and the more-files flag at 19.
        val fields = bytes.split(
            intArrayOf(2, 1, 4, 4, 8, 1)
        )

        val dataType = fields[1].toIntBig()
        val fileTime = AizoComUtil.timeBytesToTimestampBigEndian(fields[2])
        val pktTotalNum = fields[3].toIntBig()
        // An all-zero checksum becomes 0, which pktCacheCheckAndProcess treats as "skip the
        // check".
        val checkSum: Long = if (BeDataReceive.isAllZero(fields[4])){
            0L
        }else{
            fields[4].toLongBig()
        }
        val hasMoreFile = fields[5].toIntBig() > 0

        logBx("""当前报文缓存队列：数据类型=${this.dataType}, fileTime=${this.fileTime}, 缓存队列中报文数量=${fileDataPktCacheMap.size}""")

        //没有要送的语音文件
        if (pktTotalNum == 0) {
            //没有上传过任何文件
            if (BeDataReceive.isAllZero(fields[2])){
                // With no packets, an all-zero time is acknowledged as success and any other time
                // as failure. Both cases then fall through to the more-files handling at the end.
                logBx("没有文件上传，AC24中的文件报文数为0且时间为全0x00或0xFF，直接回AC25成功")
                sendFileDataEndPktAck(dataType, fileTime, 1)
            }else{
                logBx("文件不存在，AC24中的文件报文数为0，但时间不为全0x00或0xFF，直接回AC25失败")
                sendFileDataEndPktAck(dataType, fileTime, 0)
            }
        } else {
            // The device announces packets that this side never cached, so it reports failure and
            // starts a new request from the beginning.
            if (this.dataType == 0 && this.fileTime == 0L) {
                logBx("本地缓存为空，AC24中的文件报文数不为0，需要从头开始上传，直接回AC25失败")
                sendFileDataEndPktAck(dataType, fileTime, 0)
                reset()
                sendFileDataRequest(1, 1, -1L, 1, 1)
                return 0
            }

            if (dataType == this.dataType && fileTime == this.fileTime) {
                logBx("本地缓存不为空，且与AC24中一致，开始检查处理报文")
                // Blocks the calling thread for 500 ms before checking the cache.
                Thread.sleep(500)
                pktCacheCheckAndProcess(true, checkSum, hasMoreFile)
                return 1
            } else {
                logBx("本地缓存不为空，但AC24中的文件类型或文件时间与本地缓存不一致，错误的AC24报文，需要从头开始上传，回AC25失败并清除本地缓存")
                sendFileDataEndPktAck(dataType, fileTime, 0)
                reset()
                sendFileDataRequest(1, 1, -1L, 1, 1)
                return 0
            }
        }

        // Reached only when the end notice had zero packets. Either the next file is requested, or
        // an empty state is published and the transfer finished.
        return if (hasMoreFile) {

            sendFileDataRequest(1, 1, -1L, 1, 1)
            1
        } else{

            val state = FileUploadStateBean()
            VoiceRecordManager.updateFileUploadState(state)
            VoiceRecordManager.finishFileTransfer()

            1
        }

    }

    /**
     * 请求重传第一个缺失的报文
     */
    suspend fun requestResendFirstMissingPkt(maxPktSn: Int) {
        // Asks for at most one packet per call: the first gap after continuousPktNum, sent with
        // ack frequency 0.
        var missingCount = 0

        """请求重传报文""".logBx()
        for (missingPkt in continuousPktNum + 1..maxPktSn) {
            if (fileDataPktCacheMap[missingPkt] == null) {
                sendFileDataPktAck(dataType, fileTime, missingPkt, 0)
                missingCount++

                break // 只发一组
            }
        }

        // When the scan up to the total found no gap, the missing packet arrived in the meantime.
        // A completion ack is then sent so the device is not left waiting.
        if (missingCount == 0 && maxPktSn == pktTotalNum) {

            """重传时刚好缺少的报文到了，没有发重传ACK，需要再发一个报文收全了的ACK""".logBx()

            sendFileDataPktAck(dataType, fileTime, pktTotalNum, 1)
        }

    }

    /**
     * Looks only up to the highest cached packet. Gaps beyond it are found when later packets
     * arrive.
     */
    suspend fun checkMissingPkts() {
        val maxPkt = this.fileDataPktCacheMap.entries.maxOfOrNull { it.key } ?: 0
        val firstMissing = checkPktContinuity(maxPkt)
        if (firstMissing <= maxPkt) {
            logBx("""有报文缺失，数据类型=$dataType, 第一个缺失的报文序号=$firstMissing！""")
            requestResendFirstMissingPkt(maxPkt)
        } else {
            logBx("""未发现报文缺失，数据类型=$dataType！""")

            // If every packet through the total is present, completion is acknowledged. If the
            // scan stops exactly at the total, only the last packet is missing, so it is requested
            // (for example, total 10 with 1..9 cached). A shorter run, such as 1..5 of 10, sends
            // nothing.
            if(firstMissing > pktTotalNum) {
                sendFileDataPktAck(dataType, fileTime, pktTotalNum, 1)
            } else if (firstMissing == pktTotalNum) {
                requestResendFirstMissingPkt(pktTotalNum)
            }
        }
    }

    /**
     * 检查报文缓存, 发送ACK和处理文件
     */
    suspend fun pktCacheCheckAndProcess(isEndPkt: Boolean, checkSum: Long, hasMoreFile: Boolean) {
        // Type and time are copied because reset() clears the fields before the file is saved.
        val type = dataType
        val time = fileTime

        try {
            //报文序号连续性检查（返回第一个缺失的报文序号）
            val firstMissing = checkPktContinuity(pktTotalNum)
            firstMissing.logBx("""连续性检查返回的报文序号""")

            // A first missing number not above the total means a gap, so a resend is requested and
            // merging waits for a later end notice.
            if (firstMissing <= pktTotalNum) {
                //发现报文缺失，请求重传
                TimeUtil.getTimeStr1(System.currentTimeMillis()).logBx("""回复ACK, 数据类型=$type, 第一个缺失的报文序号=$firstMissing, 有报文缺失！""")

                requestResendFirstMissingPkt(pktTotalNum)
                return
            } else {
                //数据报文队列没有断档
                if (pktTotalNum != fileDataPktCacheMap.size) {
                    //数据报文队列起始包序号或数量错误， 退出
                    logBx("""数据报文队列错误，放弃本次传输""")
                    // With no gap, a size different from the total means extra entries, such as
                    // packet numbers above the total, so the transfer is dropped without any ack.
                    return
                }

                TimeUtil.getTimeStr1(System.currentTimeMillis()).logBx(
                    """文件传输报文已收全"""
                )

                // Without an end notice, a complete cache only gets the completion ack; merging
                // happens when AC24 arrives.
                if (!isEndPkt) {
                    //当前数据类型分包数据已收全， 不是收到最后一个数据包报文
                    sendFileDataPktAck(type, time, pktTotalNum, 1)
                    return

                } else {

                    //文件传输已结束
                    TimeUtil.getTimeStr1(System.currentTimeMillis()).logBx("""开始文件解析和保存处理""")

                }
            }

        } catch (e: Exception) {
            logBx("""报文缓存检查处理异常，message=${e.message}""")
            return
        }

        if (pktMerging) {
            """pktMerging=true，已在处理文件，不再重复处理""".logBx("----------")
            return
        }

        try {
            pktMerging = true

            """开始处理文件，设置pktmerging=true""".logBx("----------")


            // mapToList orders packets by number. A packet whose payload cannot be extracted makes
            // mergePktData throw, which the catch below turns into a failure ack and a new
            // request.
            val dataBytes = mergePktData(mapToList(fileDataPktCacheMap))

            logBx("""数据报文合并成功：数据类型=$type, 总包数=$pktTotalNum, 数据块总字节数=${dataBytes.size}""")

            // 0 means the end notice carried no checksum.
            if (checkSum == 0L) {

                logBx("""文件不需要进行checkSum校验，checkSum=$checkSum""")

            } else {

                logBx("""需要进行checkSum校验""")

                val verifyResult = verifyChecksum(dataBytes, checkSum)
                if (!verifyResult) {
                    logBx("""文件checkSum校验错误""")
                    pktMerging = false
                    //清除本地缓存的文件，重新开始请求文件
                    sendFileDataEndPktAck(type, time, 0)
                    reset()

                    sendFileDataRequest(1, 1, -1L, 1, 1)
                    return
                } else {
                    logBx("""文件checkSum校验成功""")
                }
            }

            // Cleared before the ack and save, so an exception after this point is logged without
            // restarting the transfer.
            pktMerging = false

            """文件报文合并完毕，设置pktMerging=false""".logBx("----------")

            //回复文件传输结束成功
            sendFileDataEndPktAck(type, time, 1)
            reset()



            if (hasMoreFile) {
                //还有文件，继续请求下载文件
                sendFileDataRequest(1, 1, -1L, 1, 1)
            } else {

                val state = FileUploadStateBean()
                VoiceRecordManager.updateFileUploadState(state)

            }

            // The merged bytes are local, so saving still works after reset() and after a request
            // for the next file has already been sent.
            val result = processFileData(type, time, dataBytes)

            if (result) {
                logBx("""文件处理成功""")
            } else {
                logBx("""文件处理失败""")

            }

            if (!hasMoreFile) {
                VoiceRecordManager.finishFileTransfer()
            }

        } catch (e: Exception) {
            logBx("""文件报文合并/处理异常，message=${e.message}""")
            // Only a failure while merging or checking the sum reports failure and requests the
            // file again.
            if (pktMerging) {
                //合并失败，清除本地缓存的文件，重新开始请求文件
                sendFileDataEndPktAck(type, time, 0)
                reset()
                sendFileDataRequest(1, 1, -1L, 1, 1)
            }
            pktMerging = false
            """处理文件异常，重置pktMerging=false""".logBx("----------")

        }
    }


    /**
     * Reads the 2-byte payload length at offsets 16–17, the dataLength field of an AC22 packet.
     */
    fun parsePktCount(pktBytes: ByteArray): Int {
        return if (pktBytes.size < 24) 0
        else pktBytes.copyOfRange(16, 18).toIntBig()
    }

    /**
     * 检查缓存报文连续性
     * 返回第一个缺失的报文序号，无缺失返回最后检查序号的下一个序号
     */
    fun checkPktContinuity(maxPktSn: Int): Int {
        logBx("""检查缓存报文连续性，报文数量=${fileDataPktCacheMap.size}，起始检查序号=$continuousPktNum""")
        // Scanning starts after the last confirmed packet. The result is the first gap, or
        // maxPktSn + 1 when nothing is missing up to maxPktSn; with 1..4 cached and maxPktSn 6 it
        // returns 5.
        var pktNum = continuousPktNum + 1
        while (pktNum <= maxPktSn) {
            if (fileDataPktCacheMap[pktNum] == null) {
                break // 找到第一个缺失
            }
            val pkt = fileDataPktCacheMap[pktNum]
            if (pkt == null || pkt.curPktNum != pktNum) {
                break // 序号不匹配，视为缺失
            }
            // Moving this forward is a lasting side effect; later calls do not re-check packets at
            // or below it.
            continuousPktNum = pktNum // 更新连续序号
            pktNum++
        }
        return pktNum
    }

    /**
     * 从完整报文中提取负载
     */
    fun extractPktPayload(pktBytes: ByteArray): ByteArray? {
        if (pktBytes.size < 24) return null // 检查有效性
        val payloadLength = parsePktCount(pktBytes)
        if (payloadLength <= 0) return null
        // Returns null when the stated length is zero or runs past the end of the packet.
        val startIndex = 16 + 2 + 6 // 负载前的固定字段共24字节
        return if (pktBytes.size >= startIndex + payloadLength) {
            pktBytes.copyOfRange(startIndex, startIndex + payloadLength)
        } else null
    }

    /**
     * 验证数据校验和
     */
    fun verifyChecksum(dataCacheBytes: ByteArray, checkSum: Long): Boolean {
        var sum = 0L
        // Adds 2-byte words starting at offset 0 while more than two bytes remain uncounted. With
        // 6 bytes the words at 0 and 2 are summed and the last two bytes are left out; with 5
        // bytes the words at 0 and 2 are summed and byte 4 is left out.
        var totalLength = dataCacheBytes.size - 2
        var offset = 0


        while (totalLength > 0) {

            val dst = ByteArray(2)
            System.arraycopy(dataCacheBytes, offset, dst, 0, 2)
            sum += dst.toIntBig().toLong()
            offset += 2
            totalLength -= 2
        }

        // Keeps the low 16 bits, so the result is in 0..65535.
        sum %= 65536

        logBx("""Checksum校验，当前=$sum, 收到=$checkSum""")

        return sum == checkSum
    }

    /**
     * Map转List，按报文序号排序
     */
    fun mapToList(hashMap: ConcurrentHashMap<Int, RawDataPktMc>): List<RawDataPktMc> {
        val pktList = mutableListOf<RawDataPktMc>()
        val maxPktNum = hashMap.entries.maxOfOrNull { it.key } ?: 0
        logBx("""Map转MutableList，Map size=${hashMap.size}, Max key=$maxPktNum""")
        // Walking 1..max key yields packets in ascending order; absent numbers are skipped and
        // keys below 1 are never included.
        for (i in 1..maxPktNum) {
            hashMap[i]?.let { pktList.add(it) }
        }
        return pktList
    }

    /**
     * 合并报文负载数据
     */
    fun mergePktData(pktList: List<RawDataPktMc>): ByteArray {
        logBx("""报文数据合并：报文数=${pktList.size}""")
        val outputStream = ByteArrayOutputStream()
        for (pkt in pktList) {
            // The !! throws for any packet whose payload cannot be extracted, so one bad packet
            // fails the whole merge.
            outputStream.write(extractPktPayload(pkt.bytes)!!)
        }
        return outputStream.toByteArray()
    }

    /**
     * 根据数据类型处理文件
     */
    suspend fun processFileData(type: Int, time: Long, fileBytes: ByteArray): Boolean {
        logBx("""处理文件数据：数据类型=$type, 时间=$time, 总字节数=${fileBytes.size}""")
        // Only type 1 is saved, as an Opus stream through VoiceRecordManager; any other type
        // returns false without saving.
        return when (type) {
            0x01 -> {
                logBx("""OPUS码流文件：总字节数=${fileBytes.size}""")
                VoiceRecordManager.saveOpusFile(type, time ,fileBytes)
            }

            else -> {
                logBx("""不能识别的文件类型""")
                false
            }
        }
    }

    /**
     * The key depends only on dataType; datetime does not affect it.
     */
    fun buildFileKey(dataType: Int, datetime: Long): Long {
        return dataType.toLong()
    }
}
