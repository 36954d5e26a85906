/*
 * Drives a firmware or resource upgrade over a Bluetooth link, from the connection through file
 * transfer to the final verification. startOta connects first if needed, under a two-minute
 * watchdog on a background Handler; the connect callback or an existing connection then calls
 * realOta. realOta asks the device whether it accepts the file, exchanges a checksum that also
 * settles the block size, streams the file in frames shaped by the protocol version, and sends a
 * closing check. All failures end in otaError, which cancels otaJob and reports a code to
 * otaListener. isSend marks the streaming phase, so the disconnect callback can tell a
 * mid-transfer drop from other disconnections.
 */
package com.obdevex.aizo.ota

import android.os.Handler
import android.os.HandlerThread
import android.os.Message

import com.obdevex.aizo.ble.ext.alog
import com.obdevex.aizo.ble.ext.alogB
import com.obdevex.aizo.ble.ext.tryAwait
import com.obdevex.aizo.ble.ext.tryRepeatT
import com.obdevex.aizo.ble.util.ALifeScope
import com.obdevex.aizo.ble.util.IAwait
import com.obdevex.aizo.ble.util.Ktx
import com.obdevex.aizo.commend.AizoBtCommend
import com.obdevex.aizo.commend.AizoComHelp
import com.obdevex.aizo.ext.appendToBytes
import com.obdevex.aizo.ext.checkSum
import com.obdevex.aizo.ext.split
import com.obdevex.aizo.ext.toByteBig
import com.obdevex.aizo.ext.toIntBig
import com.obdevex.aizo.sdk.bean.OtaFileBean
import com.obdevex.aizo.sdk.callback.AizoDeviceConnectCallback
import com.obdevex.aizo.sdk.constant.OtaConstant
import com.obdevex.aizo.sdk.listener.OtaListener
import com.obdevex.aizo.util.ByteUtil

import aizo.frame.Crc16Calculator

import java.io.File

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

class AizoOtaManager(aizoCom: AizoBtCommend) : IOtaManager {
    private val rxLifeScope by lazy {
        ALifeScope()
    }
    /**
     * A second AizoBtCommend is built on first use from the fields of the one passed in. All
     * connecting, requests and disconnecting in this class go through this copy.
     */
    private val aizoConnecter by lazy {
        aizoCom.run {
            AizoBtCommend(mac, beDevice, workMode, reconnect, reconnectDelay, compId)
        }
    }
    /**
     * Set by startOta before any connect or send. otaError and otaProcess read it, and otaError's
     * runCatching swallows the exception a read would raise if it were still unset.
     */
    lateinit var otaFileBean: OtaFileBean
    var otaListener: OtaListener? = null
    var otaJob: Job? = null
    private var otaTime = 0L
    val MSG = 1000
    private val timeHandler by lazy {
        val handlerThread: HandlerThread = HandlerThread(javaClass.simpleName)
        handlerThread.start()
        object : Handler(handlerThread.looper) {
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                // The watchdog fires only if the link is still down when the delayed message
                // arrives. A late message after a successful connect does nothing, though
                // connect() also removes it.
                if (msg.what == MSG && !aizoConnecter.isConnect) {
                    otaError(errorInt = OtaConstant.OTA_ERROR_CONNECT_TIME)
                    aizoConnecter.pauseReconnect()
                    aizoConnecter.disconnect()
                }
            }
        }
    }

    //等待连接的超时时间，超时仍未连上则Ota失败
    private val MSG_DELEY_TIME = 2 * 60 * 1000L

    var SEND_CHECK_ITEM = 1
    var ITEM_ALIGN_4k = 4 * 4
    val ITEM_ALIGN_4k_OLD = 4

    /**
     * Starts equal to ITEM_ALIGN_4k * 1024 (16 * 1024 = 16384), and realOta recomputes it after
     * the checksum reply.
     */
    var ALIGN_4k = 4096 * 4

    //MTU的大小
    val MAX_MTU_SPP_SEND = 478
    /**
     * Chunk size for protocol versions other than 1. Version 1 uses MAX_MTU_SPP_SEND.
     */
    val MAX_MTU_SPP_SEND_OTA = 955

    var LENGHT_SIZE = 2   //帧长度的固定字节数
    /**
     * Removes any pending watchdog message and, unless needSend is false, arms a new one
     * MSG_DELEY_TIME (120000 ms) ahead. Every path that reaches a connect result clears it, so
     * only a connection that never resolves reaches handleMessage.
     */
    private fun cleanMsgAndSend(needSend: Boolean = true) {
        timeHandler.removeMessages(MSG)
        if (needSend) {
            timeHandler.sendEmptyMessageDelayed(MSG, MSG_DELEY_TIME)
        }
    }

    private val connectCallBack by lazy {
        object : AizoDeviceConnectCallback {
            override fun connect() {
                // Reconnecting is paused once the link is up, so the transfer runs on this
                // connection.
                aizoConnecter.pauseReconnect()
                cleanMsgAndSend(false)
                realOta()
            }

            override fun connectError(throwable: Throwable, state: Int) {
                cleanMsgAndSend(false)
                otaError(
                    throwable, OtaConstant.OTA_ERROR_CONNECT_ERROR
                )
            }

            override fun disconnect() {
                cleanMsgAndSend(false)
                // Only a drop during streaming, with SEND_CHECK_ITEM other than 1, is turned into
                // an error here. With the value 1, a drop surfaces through the per-frame responses
                // timing out instead.
                if (isSend && SEND_CHECK_ITEM != 1) {
                    otaJob?.cancel()
                    isSend = false
                    otaError(errorInt = OtaConstant.OTA_ERROR_CONNECT_TIME)
                }
            }
        }
    }


    var isSend = false

    /**
     * Maps the status byte from the device's eligibility reply to an OtaConstant code. -1 (a byte
     * of 0xFF after toInt) and any value not listed both map to the timeout code.
     */
    private fun getCheckStatusCode(errorInt: Int): Int {
        return when (errorInt) {
            -1 -> OtaConstant.OTA_ERROR_CHECK_STATUS_TIME_OUT
            1 -> OtaConstant.OTA_ERROR_CHECK_STATUS_REJECT
            2 -> OtaConstant.OTA_ERROR_CHECK_STATUS_LOWPOWER
            3 -> OtaConstant.OTA_ERROR_CHECK_STATUS_CHARGING
            4 -> OtaConstant.OTA_ERROR_CHECK_STATUS_BUSY
            5 -> OtaConstant.OTA_ERROR_CHECK_STATUS_CALLING
            6 -> OtaConstant.OTA_ERROR_CHECK_STATUS_FILE_NO_MATCH
            else -> OtaConstant.OTA_ERROR_CHECK_STATUS_TIME_OUT
        }
    }

    /**
     * An OtaFailException carries its own code, which wins over errorInt. Any other throwable is
     * reported with errorInt.
     */
    fun otaError(e: Throwable? = null, errorInt: Int = OtaConstant.OTA_ERROR_CONNECT_TIME) {
        e?.alog()
        kotlin.runCatching {
            otaJob?.cancel()
            val code: Int = if (e is OtaFailException) e.errorInt else errorInt
            otaListener?.error(otaFileBean, code)
        }
    }


    fun otaProcess(process: Float) {
        "Ota进度:$process".alogB()
        otaListener?.otaProgress(otaFileBean, process)
    }

    /**
     * Each step runs inside runCatching, so a failure partway, for example in disconnect, skips
     * the later steps and is only logged.
     */
    override fun release() {
        kotlin.runCatching {
            aizoConnecter.removeCallback(connectCallBack)
            aizoConnecter.disconnect()
            otaJob?.cancel()
            cleanMsgAndSend(false)
        }.exceptionOrNull()?.alog()
    }

    override fun setOtaCallBack(otaListener: OtaListener?) {
        this.otaListener = otaListener
    }


    /**
     * The callback is added on every call, and the previous job is cancelled before the new file
     * is stored, so a running transfer cannot report against the new bean.
     */
    override fun startOta(otaFileBean: OtaFileBean) {
        aizoConnecter.addCallback(connectCallBack)
        otaJob?.cancel()
        this.otaFileBean = otaFileBean
        cleanMsgAndSend(false)
        if (aizoConnecter.isConnect) {
            otaJob?.cancel()
            realOta()
        } else {
            // Arms the two-minute watchdog before connecting. connectCallBack.connect then starts
            // realOta, and connectError or the watchdog ends the run with an error.
            cleanMsgAndSend()
            aizoConnecter.connect()
            aizoConnecter.continueReconnect()
        }
    }

    fun realOta() {
        // The second lambda receives the failure of the block and routes it through otaError.
        // isSend is reset there, and in the last lambda, so a later disconnect is not read as a
        // mid-transfer drop.
        otaJob = rxLifeScope.launch({
            val otaFilePath = otaFileBean.otaFilePath
            val otaFile = File(otaFilePath)
            Ktx.runIo {
                if (otaFilePath.isBlank() || !otaFile.exists()) {
                    throw OtaFailException(OtaConstant.OTA_ERROR_NO_FILE, "Ota升级文件不存在")
                }
                try {
                    // Calling length() here makes an access failure surface as a permission error
                    // before the bytes are read.
                    otaFile.length()
                } catch (e: Throwable) {
                    throw OtaFailException(OtaConstant.OTA_ERROR_NO_FILE_PERMISSION, "没有权限")
                }
                "Ota升级的类型${otaFileBean.otaFileType} ,文件路径:$otaFilePath".alogB()
                val beVersion = aizoConnecter.beHexVersion
                val fileByteArray = otaFile.readBytes()
                "获取到的协议版本:${aizoConnecter.beHexVersion}".alogB()
                //通用的校验
                val byteArrayCheckSum = fileByteArray.checkSum().toByteBig(8)
                val otaFileType = otaFileBean.otaFileType

                //校验升级条件
                val checkfile = aizoConnecter.requestHex(
                    AizoComHelp.getFileCommodHeadArray(
                        ByteUtil.concatAll(
                            byteArrayOf(0x20, 0x20,
                                if (otaFileType == OtaConstant.OTA_TYPE_RESOURCE)
                                    0x05.toByte()
                                else
                                    0x04.toByte()
                            ), fileByteArray.size.toByteBig(4)
                        )
                    ),
                    0x4040.toByteBig()
                )
                if (checkfile == null || checkfile.size < 3) {
                    throw OtaFailException(
                        OtaConstant.OTA_ERROR_CHECK_STATUS_TIME_OUT, "咨询手表是否能升级，不能升级"
                    )
                }
                // Here byte 2 equal to zero means the device accepts. Any other value is mapped
                // through getCheckStatusCode.
                val checkStatus: Byte = checkfile[2]
                if (checkStatus != (0).toByte()) {
                    val checkStatusCode = getCheckStatusCode(checkStatus.toInt())
                    throw OtaFailException(checkStatusCode, "咨询手表是否能升级，不能升级")
                }
                //校验校验和
                val checkSum = aizoConnecter.requestHex(
                    ByteUtil.concatAll(
                        byteArrayOf(0x20, 0x2a, 1),
                        byteArrayCheckSum,
                        ITEM_ALIGN_4k.toByteBig(1)
                    ),
                    0x404A.toByteBig()
                )
                // Unlike the eligibility reply, a zero in byte 2 of this reply means failure.
                if (checkSum == null || checkSum.size < 3 || checkSum[2] == 0.toByte()) {
                    throw OtaFailException(OtaConstant.OTA_ERROR_CHECK_SUM_SEND_ERROR, "OtacheckSum失败")
                }

                //更新单包大小
                ITEM_ALIGN_4k = try {
                    // If byte 3 is 1 the device accepts the proposed size (16, so 16384-byte
                    // blocks). Any other value, or a reply only 3 bytes long (the index throws),
                    // falls back to 4 (4096-byte blocks). The field is reassigned, so later runs
                    // on this instance propose the value chosen here.
                    if (checkSum[3] == 1.toByte()) ITEM_ALIGN_4k else ITEM_ALIGN_4k_OLD
                } catch (e: Throwable) {
                    ITEM_ALIGN_4k_OLD
                }
                ALIGN_4k = ITEM_ALIGN_4k * 1024
                //发送数据
                val otaSendContentFrame = linkedMapOf<Int, List<ByteArray>>()
                // For versions other than 1, the file is cut into blocks of ALIGN_4k bytes and
                // each block into chunks of up to 955 bytes. A 40000-byte file with 16384-byte
                // blocks gives blocks of 16384, 16384 and 7232, and 18 + 18 + 8 = 44 chunks. The
                // map keeps chunks grouped per block, and the flat list only supplies the total
                // count.
                val fileSendListFrame = if (beVersion != 1) {
                    //按块分组，每块再按MTU拆分
                    val list4k = fileByteArray.split(ALIGN_4k)
                    val listFrame = arrayListOf<ByteArray>()
                    for (index4k in list4k.indices) {
                        val frame4k = list4k[index4k]
                        val split = frame4k.split(MAX_MTU_SPP_SEND_OTA).toMutableList()
                        otaSendContentFrame[index4k] = split
                        listFrame.addAll(split)
                    }
                    listFrame
                } else {
                    fileByteArray.split(MAX_MTU_SPP_SEND)
                }
                delay(2000)
                otaProcess(0f)
                isSend = true
                var allProcess = 0
                when (beVersion) {
                    1 -> {
                        fileSendListFrame.forEachIndexed { index: Int, byteArrayContent: ByteArray ->
                            var repeat = 0
                            val itemContentIndex = index + 1
                            // With SEND_CHECK_ITEM at 1 every frame takes this path and waits for
                            // a reply. Larger values would await only every Nth frame and the last
                            // one, and send the others without waiting.
                            if (itemContentIndex == fileSendListFrame.size || (itemContentIndex % SEND_CHECK_ITEM == 0)) {
                                val otaFrameBytes: IAwait<ByteArray?> = object : IAwait<ByteArray?> {
                                    override suspend fun await(): ByteArray? {
                                        return aizoConnecter.requestOrigHex(
                                            AizoComHelp.getSendOtaByteArray(
                                                beVersion,
                                                byteArrayContent,
                                                index,
                                                fileSendListFrame.size,
                                                null
                                            ), byteArrayOf(0x41, 0x4a), 2000
                                        )
                                    }
                                }
                                val otaResponse = if (SEND_CHECK_ITEM == 1) {
                                    // Up to 3 attempts, each waiting 2000 ms for a reply headed
                                    // 0x41 0x4a. An attempt counts as successful on any non-null
                                    // reply, and the status is checked below.
                                    otaFrameBytes.tryRepeatT(3) {
                                        if (repeat != 0) "OTA需要重发,第${index + 1}包".alogB()
                                        repeat++
                                        it != null
                                    }
                                } else {
                                    otaFrameBytes.tryAwait()
                                }

                                // A reply shorter than 6 bytes is rejected before split, so the
                                // piece read as the status exists. Any non-zero status aborts the
                                // whole transfer.
                                if (otaResponse == null || otaResponse.size < 6) {
                                    throw OtaFailException(
                                        OtaConstant.OTA_ERROR_PKG_TIME_OUT, "Ota超时或者协议包格式不对"
                                    )
                                } else {
                                    val split = otaResponse.split(intArrayOf(2, 4))
                                    val otaStatus = split[1].toIntBig()
                                    if (otaStatus != 0) {
                                        throw OtaFailException(OtaConstant.OTA_ERROR_PKG_ERROR, "Ota发包失败")
                                    }
                                }
                            } else {
                                aizoConnecter.requestOrigHex(
                                    AizoComHelp.getSendOtaByteArray(
                                        beVersion,
                                        byteArrayContent,
                                        index,
                                        fileSendListFrame.size,
                                        null
                                    )
                                )
                            }
                            // Progress is a percentage of frames sent, so the 5th of 20 frames
                            // reports 25.0.
                            otaProcess((itemContentIndex.toFloat() * 100) / (fileSendListFrame.size))
                        }
                    }
                    else -> {

                        // Blocks are sent in insertion order, since otaSendContentFrame is a
                        // linkedMapOf. allProcess counts chunks across all blocks and is sent as
                        // the frame index.
                        for (any in otaSendContentFrame.values) {
                            for ((indexFrame, itemFrame) in any.withIndex()) {
                                val isLastFrame4k = indexFrame + 1 == any.size
                                //如果是4K开头的包，需要拼接长度
                                val itemContent = itemFrame//内容
                                // Rebuilds the whole current block on each chunk, because both the
                                // length prefix and the CRC cover the full block, not the single
                                // chunk.
                                val allBytes = any.appendToBytes()
                                // Block length in LENGHT_SIZE (2) big-endian bytes, so a
                                // 16384-byte block is prefixed 0x40 0x00. It goes only in front of
                                // a block's first chunk.
                                val lengthByteSize = allBytes.size.toByteBig(LENGHT_SIZE)
                                // Only a block's last chunk carries the CRC16 of the whole block
                                // and waits up to 8000 ms for a reply, without retry. A block of a
                                // single chunk sends length, content and CRC together.
                                if (isLastFrame4k) {
                                    val crc16 = Crc16Calculator.crcBytes(allBytes)
                                    val otaFrameBytes: IAwait<ByteArray?> =
                                        object : IAwait<ByteArray?> {
                                            override suspend fun await(): ByteArray? {
                                                return aizoConnecter.requestOrigHex(
                                                    AizoComHelp.getSendOtaByteArray(
                                                        beVersion,
                                                        if (indexFrame == 0) {
                                                            ByteUtil.concatAll(lengthByteSize, itemContent, crc16)
                                                        } else {
                                                            ByteUtil.concatAll(itemContent, crc16)
                                                        },
                                                        allProcess,
                                                        fileSendListFrame.size,
                                                        crc = crc16,
                                                    ), byteArrayOf(0x41, 0x4a), 8000
                                                )
                                            }

                                        }
                                    val otaResponse = otaFrameBytes.tryAwait()
                                    if (otaResponse == null || otaResponse.size < 6) {
                                        throw OtaFailException(
                                            OtaConstant.OTA_ERROR_PKG_TIME_OUT,
                                            "Ota超时或者协议包格式不对"
                                        )
                                    } else {
                                        val split = otaResponse.split(intArrayOf(2, 4))
                                        val otaStatus = split[1].toIntBig()
                                        if (otaStatus != 0) {
                                            throw OtaFailException(
                                                OtaConstant.OTA_ERROR_PKG_ERROR,
                                                "Ota发包失败"
                                            )
                                        }
                                    }
                                } else {
                                    // Chunks before the last one in a block are sent without
                                    // waiting for a reply.
                                    aizoConnecter.requestOrigHex(
                                        AizoComHelp.getSendOtaByteArray(
                                            beVersion,
                                            if (indexFrame == 0) {
                                                ByteUtil.concatAll(lengthByteSize, itemContent)
                                            } else {
                                                itemContent
                                            },
                                            allProcess,
                                            fileSendListFrame.size,
                                            null
                                        )
                                    )
                                }
                                allProcess += 1
                                otaProcess(((allProcess).toFloat() * 100) / (fileSendListFrame.size))
                            }
                        }
                    }
                }
                // Cleared before the closing check, so a disconnect from here on is not treated as
                // a mid-transfer drop by the callback.
                isSend = false
                //发送校验包
                val checkBean =
                    aizoConnecter.requestHex(
                        AizoComHelp.getFileCommodHeadArray(
                            0x2222.toByteBig(2)
                        ),
                        byteArrayOf(0x42, 0x42),
                        30000
                    )
                // Zero in byte 2 of the 0x42 0x42 reply means the device rejected the transferred
                // image. The check waits up to 30000 ms.
                if (checkBean == null || checkBean.size < 3 || (checkBean[2] == 0.toByte())) {
                    throw OtaFailException(
                        OtaConstant.OTA_ERROR_CHECK_SUM_ERROR, "Ota2222校验包失败"
                    )
                }
                // The device is disconnected first, and success is reported only after a 3-second
                // pause.
                aizoConnecter.disconnect()
                delay(3 * 1000)
                otaListener?.success(otaFileBean)
            }.await()
        }, {
            isSend = false
            otaError(it)
        }, {
            otaTime = System.currentTimeMillis()
        }, {
            isSend = false
        })
    }
}
