/*
 * Passes a recording-file transfer on to the registered VoiceRecordCallbacks on the main thread.
 * fetchRecordFile starts the transfer (resumed when asked), and updateFileUploadState forwards
 * progress. finishFileTransfer, or a failed start, ends the transfer and removes the listeners
 * that were notified, so they must be added again for the next sync. saveOpusFile reads the 9-byte
 * header into an OpusFileBean for onReceive, and toOggStream cuts the frames after that header and
 * wraps them in Ogg pages.
 */
package com.obdevex.ringsdk.voicerecord

import com.obdevex.ringsdk.ServiceSdkCommandV2
import com.obdevex.ringsdk.be.DeviceManager
import com.obdevex.ringsdk.be.core.BeFileTransferWithRfbpUtil
import com.obdevex.ringsdk.bean.FileUploadStateBean
import com.obdevex.ringsdk.bean.OpusFileBean
import com.obdevex.ringsdk.bean.VoiceRecordResultBean
import com.obdevex.ringsdk.bean.devicesetting.VoiceRecordSettingResult
import com.obdevex.ringsdk.callback.VoiceRecordCallback
import com.obdevex.ringsdk.callback.VoiceRecordSettingCallback
import com.obdevex.ringsdk.ext.logBx
import com.obdevex.ringsdk.util.opusogg.OpusOggFileEncapUtil
import ring.filename.FileNameMaker
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 录音文件同步(AC21-AC25 文件传输)、录音参数设置和 OPUS->OGG 封装
 *
 * 录音文件(类型1, OPUS)字节布局, 多字节字段小端:
 * 版本1, 声道数1, 采样率2, 帧时长(ms)1, 帧字节数2, 码率2, 之后为等长的 OPUS 帧
 */
object VoiceRecordManager {

    /**
     * 1 + 1 + 2 + 1 + 2 + 2 = 9 header bytes before the first frame.
     */
    private const val OPUS_HEADER_SIZE = 9

    /**
     * Copy-on-write, so adding a callback from another thread does not disturb a dispatch in
     * progress.
     */
    private val callbacks = CopyOnWriteArrayList<VoiceRecordCallback>()

    fun addCallback(callback: VoiceRecordCallback) {
        // The same callback instance is registered only once.
        if (!callbacks.contains(callback)) {
            callbacks.add(callback)
        }
    }

    /**
     * 开始同步录音文件
     * @param rfbFlag true: 断点续传(从缓存的下一包开始), 无可续传的文件时从头请求
     */
    suspend fun fetchRecordFile(rfbFlag: Boolean) {
        // A resume is tried only when rfbFlag is true; if the flag is false or the resume fails,
        // the whole file is requested.
        val success = (rfbFlag && BeFileTransferWithRfbpUtil.requestPktsForType(1)) ||
                BeFileTransferWithRfbpUtil.requestFileDataSync(1)
        "请求录音文件同步, rfbFlag=$rfbFlag, 结果=$success".logBx("fetchRecordFile")
        val result = if (success) VoiceRecordResultBean(1, "Success") else VoiceRecordResultBean(2, "Failed")
        // A snapshot is taken so that only these listeners are notified and removed; callbacks
        // added meanwhile stay registered.
        val list = callbacks.toList()
        ServiceSdkCommandV2.runMain { list.forEach { it.onStart(result) } }
        if (!success) {
            // On failure each listener gets onStart with code 2 and then onFinish, and is removed.
            callbacks.removeAll(list)
            ServiceSdkCommandV2.runMain { list.forEach { it.onFinish(result) } }
        }
    }

    fun updateFileUploadState(state: FileUploadStateBean) {
        val list = callbacks.toList()
        ServiceSdkCommandV2.runMain { list.forEach { it.onProgress(state) } }
    }

    fun finishFileTransfer() {
        val list = callbacks.toList()
        // After a successful transfer the listeners that were notified are removed before onFinish
        // is sent to them.
        callbacks.removeAll(list)
        val result = VoiceRecordResultBean(1, "Success")
        ServiceSdkCommandV2.runMain { list.forEach { it.onFinish(result) } }
    }

    /**
     * 解析收全的录音文件并回调
     */
    suspend fun saveOpusFile(type: Int, time: Long, bytes: ByteArray): Boolean {
        // A file shorter than the header yields no callback and returns false.
        if (bytes.size < OPUS_HEADER_SIZE) {
            "录音文件长度不足, size=${bytes.size}".logBx("saveOpusFile")
            return false
        }
        val opusFile = OpusFileBean(
            fileName = FileNameMaker.buildFileName(type, time),
            fileTime = time,
            fileVersion = bytes[0].toInt() and 0xFF,
            channelCount = bytes[1].toInt() and 0xFF,
            sampleFrequency = le16(bytes, 2),
            frameDuration = bytes[4].toInt() and 0xFF,
            frameSize = le16(bytes, 5),
            bitRate = le16(bytes, 7),
            fileBytes = bytes
        )
        // A zero frame size, channel count or sample rate rejects the file before any listener
        // sees it.
        if (opusFile.frameSize <= 0 || opusFile.channelCount <= 0 || opusFile.sampleFrequency <= 0) {
            "录音文件头无效: $opusFile".logBx("saveOpusFile")
            return false
        }
        val list = callbacks.toList()
        ServiceSdkCommandV2.runMain { list.forEach { it.onReceive(opusFile) } }
        return true
    }

    /**
     * OPUS 帧封装为 OGG 文件字节, 失败时为空数组
     * fileBytes 为整个录音文件(文件头 + OPUS 帧), 帧参数从文件头读取
     */
    fun toOggStream(opusFile: OpusFileBean): ByteArray {
        val bytes = opusFile.fileBytes ?: return ByteArray(0)
        if (bytes.size < OPUS_HEADER_SIZE) return ByteArray(0)
        // The frame size is read again from fileBytes rather than from the bean's fields, so
        // changing those fields has no effect here.
        val frameSize = le16(bytes, 5)
        if (frameSize <= 0 || bytes.size < OPUS_HEADER_SIZE + frameSize) {
            return ByteArray(0)
        }
        // A trailing partial frame is dropped: 9 + 125 bytes with a frame size of 40 give 3
        // packets and 5 bytes left unused.
        val packets = (0 until (bytes.size - OPUS_HEADER_SIZE) / frameSize).map {
            bytes.copyOfRange(OPUS_HEADER_SIZE + it * frameSize, OPUS_HEADER_SIZE + (it + 1) * frameSize)
        }
        // Passes the packets with the sample rate, frame duration and channel count taken from the
        // header.
        return OpusOggFileEncapUtil.createOggFileWithCRC(
            packets, le16(bytes, 2), bytes[4].toInt() and 0xFF, bytes[1].toInt() and 0xFF
        )
    }

    /**
     * 设置录音参数, 回调 code 1 成功, 2 失败
     */
    suspend fun setVoiceRecordParam(
        volume: Int,
        bitrate: Int,
        lightBrightness: Int,
        callback: VoiceRecordSettingCallback
    ) {
        val code = DeviceManager.setVoiceRecordParameters(volume, bitrate, lightBrightness)
        val result = VoiceRecordSettingResult()
        result.code = code
        // The code is passed through unchanged; only 1 is labeled "Success".
        result.message = if (code == 1) "Success" else "Failed"
        ServiceSdkCommandV2.runMain { callback.onResult(result) }
    }

    /**
     * Unsigned 16-bit little-endian read of bytes offset and offset + 1.
     */
    private fun le16(bytes: ByteArray, offset: Int): Int =
        (bytes[offset].toInt() and 0xFF) or ((bytes[offset + 1].toInt() and 0xFF) shl 8)
}
