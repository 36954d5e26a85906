/*
 * Runs a firmware update over one BLE characteristic, with all state held in this singleton. init
 * stores the GATT handle, characteristic and file stream, sizes packets from the MTU, and launches
 * start after a 10 s delay. start sends a 48-byte header, skips to the offset the device reports,
 * streams the body, then sends verify and reset commands. Every outgoing frame waits for a
 * write-complete signal pushed in through releaseWriteSemaphore; header, verify and reset also
 * wait for a device reply delivered through otaCmdResponse. Any failed step reports an error code
 * to the listener and then calls reset.
 */
package com.obdevex.ringsdk.ota.apollo_model

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import com.obdevex.aizo.ble.ext.alogB
import com.obdevex.ringsdk.ota.OtaListener
import com.obdevex.aizo.ext.toHex
import com.obdevex.aizo.ble.util.ALifeScope
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

object ApolloPkgUtil {

    /**
     * In replies, the command byte is at index AMOTA_LENGTH_SIZE_IN_PKT (2) and the status byte
     * follows at index 3. Outgoing frames use a 3-byte header (two length bytes plus the command)
     * and a 4-byte CRC trailer.
     */
    private const val AMOTA_CMD_SIZE_IN_PKT = 1
    private const val AMOTA_HEADER_SIZE_IN_PKT = 3
    private const val AMOTA_LENGTH_SIZE_IN_PKT = 2
    private const val AMOTA_CRC_SIZE_IN_PKT = 4
    private const val TIMEOUT = 10000L //ota 每个包，每次发送，设备回复的最长时间

    private val pLifeScope by lazy { ALifeScope() }

    /**
     * Firmware length parsed from header bytes 8..11; it bounds the body loop and is the divisor
     * for the progress percentage.
     */
    private var mFileSize = 0
    /**
     * Offset from the device's header reply; the stream skips this many bytes, and the body loop
     * starts counting from it.
     */
    private var mFileOffset = 0
    private var mOtaFile: File? = null
    private var mFsInput: FileInputStream? = null
    private var mBluetoothGatt: BluetoothGatt? = null
    private var writeCharacteristic: BluetoothGattCharacteristic? = null
    private var mOtaListener: OtaListener? = null


    /**
     * Holds the delayed start coroutine, so a later init or reset can cancel a run still in
     * progress.
     */
    private var mOtaJob: Job? = null

    // 数据通道
    private val dataWriteChannel = Channel<Unit>(1)

    // 响应通道
    private val cmdResponseChannel = Channel<Unit>(1)

    /**
     * init overwrites both sizes from the MTU.
     */
    private var AMOTA_FW_PACKET_SIZE = 512

    //单次写入字节最大
    private var MAXIMUM_APP_PAYLOAD = 100

    /**
     * Scratch buffer that each read reassigns; sendOtaCmd replaces it with the outgoing frame
     * after copying the payload.
     */
    private var otaByItem: ByteArray = ByteArray(0)
    private var otaStartTime: Long = 0L

    /**
     * @param otaFile     文件
     * @param otaListener 监听
     * @param mtu         mtu 值
     */
    fun init(otaFile: File, otaListener: OtaListener?, gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic,mtu: Int) {
        // A null GATT returns before any state changes, so no job is launched and the listener
        // gets no callback.
        if (gatt == null) {
            "apollo gatt is null".alogB()
            return
        }
        otaStartTime = System.currentTimeMillis()
        "apollo 开始升级, 升级的文件 ${otaFile.name}".alogB()
        // With an MTU of 247, a read takes up to 237 bytes. Adding 3 header bytes and 4 CRC bytes
        // gives a 244-byte frame, exactly mtu - 3.
        MAXIMUM_APP_PAYLOAD = mtu - 10
        AMOTA_FW_PACKET_SIZE = mtu - 3 // size of the firmware packet(OTA block), without l2cap ATT overhead
        mOtaFile = otaFile
        mBluetoothGatt = gatt
        writeCharacteristic = characteristic
        // The previous stream is closed and the old job cancelled before replacement, so a
        // repeated init does not leave two runs sharing these fields.
        mFsInput?.close()
        mFsInput = FileInputStream(mOtaFile)
        mOtaListener = otaListener
        mOtaJob?.cancel()
        mOtaJob = null
        mOtaJob = pLifeScope.launch {
            delay(10000)
            start()
        }
    }

    internal suspend fun start() {
        try {
            val size = mFsInput?.available()
            // Error code 4 is used only for an empty file; every other failure below reports 5.
            if (size == 0) {
                " file size = $size".alogB()
                mOtaListener?.onError(4)
                reset()
                return
            }

            // 发头部字节
            if (!sendFwHeader()) {
                "头部字节发送失败".alogB()
                mOtaListener?.onError(5)
                reset()
                return
            }

            // 从指定偏移量开始读取BIN文件
            setHeadOffset()

            // 发送数据包（循环发送）
            if (!sendOTABody()) {
                "sendOTABody发送失败".alogB()
                mOtaListener?.onError(5)
                reset()
                return
            }

            // 发CRC验证
            if (!sendVerifyCmd()) {
                "sendVerifyCmd发送失败".alogB()
                mOtaListener?.onError(5)
                reset()
                return
            }
            // 升级成功，重启设备
            if (!sendResetCmd()) {
                "sendResetCmd发送失败".alogB()
                mOtaListener?.onError(5)
                reset()
                return
            }
            "升级耗时: ${(System.currentTimeMillis() - otaStartTime) / 1000.0} 秒".alogB()
            mOtaListener?.otaSuccess()
            reset()
        } catch (e: CancellationException) {
            // Rethrowing lets cancellation from init or reset end the coroutine without reporting
            // error 5.
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            "升级异常 $e".alogB()
            mOtaListener?.onError(5)
            reset()
            "OTA完成-------------".alogB()
        }
    }

    /**
     * Maps commands to wire codes 1 to 4, and unknown to 0; amOtaByte2Cmd is the inverse.
     */
    private fun amOtaCmd2Byte(cmd: AmotaCommand): Byte {
        var ret = 0.toByte()
        when (cmd) {
            AmotaCommand.AMOTA_CMD_FW_HEADER -> ret = 0x01.toByte()
            AmotaCommand.AMOTA_CMD_FW_DATA -> ret = 0x02.toByte()
            AmotaCommand.AMOTA_CMD_FW_VERIFY -> ret = 0x03.toByte()
            AmotaCommand.AMOTA_CMD_UNKNOWN -> ret = 0.toByte()
            AmotaCommand.AMOTA_CMD_FW_RESET -> ret = 0x04.toByte()
        }
        return ret
    }

    fun amOtaByte2Cmd(cmd: Int): AmotaCommand {
        val ret: AmotaCommand
        // Only the low 8 bits count, so 0x102 maps to AMOTA_CMD_FW_DATA; any code outside 1 to 4
        // becomes unknown.
        when (cmd and 0xFF) {
            1 -> ret = AmotaCommand.AMOTA_CMD_FW_HEADER
            2 -> ret = AmotaCommand.AMOTA_CMD_FW_DATA
            3 -> ret = AmotaCommand.AMOTA_CMD_FW_VERIFY
            4 -> ret = AmotaCommand.AMOTA_CMD_FW_RESET
            else -> ret = AmotaCommand.AMOTA_CMD_UNKNOWN
        }

        return ret
    }

    private suspend fun sendOneFrame(data: ByteArray): Boolean {
        ("sendOneFrame data size = " + data.size).alogB()
        // The boolean from writeCharacteristic is not checked; success depends only on the
        // write-complete signal arriving within TIMEOUT.
        writeCharacteristic?.value = data
        mBluetoothGatt?.writeCharacteristic(writeCharacteristic)
        // 等待写回调
        return waitGATTWriteComplete(TIMEOUT)
    }

    private suspend fun sendOtaCmd(cmd: AmotaCommand, data: ByteArray?, len: Int): Boolean {
        val cmdByte = amOtaCmd2Byte(cmd)
        var crcData = 0
        // Frame layout is length (low byte, then high byte), command, payload, then CRC32 in
        // little-endian order. For the 48-byte header the length field is 52 (0x34 0x00), and the
        // frame is 55 bytes.
        otaByItem = ByteArray(AMOTA_HEADER_SIZE_IN_PKT + len + AMOTA_CRC_SIZE_IN_PKT)
        otaByItem[0] = (len + AMOTA_CRC_SIZE_IN_PKT).toByte()
        otaByItem[1] = ((len + AMOTA_CRC_SIZE_IN_PKT) shr 8).toByte()
        otaByItem[2] = cmdByte
        // Commands without a payload, such as verify and reset, carry a CRC of zero.
        if (len != 0) {
            crcData = CrcCalculator.calcCrc32(len, data)
            if (data != null) {
                System.arraycopy(data, 0, otaByItem, AMOTA_HEADER_SIZE_IN_PKT, len)
            }
        }
        otaByItem[AMOTA_HEADER_SIZE_IN_PKT + len] = (crcData and 0xFF).toByte()
        otaByItem[AMOTA_HEADER_SIZE_IN_PKT + len + 1] = ((crcData and 0xFF00) shr 8).toByte()
        otaByItem[AMOTA_HEADER_SIZE_IN_PKT + len + 2] = ((crcData and 0xFF0000) shr 16).toByte()
        // -0x1000000 is the 0xFF000000 mask written as a signed Int.
        otaByItem[AMOTA_HEADER_SIZE_IN_PKT + len + 3] = ((crcData and -0x1000000) shr 24).toByte()
        return sendOneFrame(otaByItem)
    }

    fun otaCmdResponse(response: ByteArray) {
        "response $response".alogB()
        val cmd = amOtaByte2Cmd(response[AMOTA_LENGTH_SIZE_IN_PKT].toInt() and 0xFF)
        if (cmd == AmotaCommand.AMOTA_CMD_UNKNOWN) {
            ("got unknown response " + response.toHex()).alogB()
            mOtaListener?.onError(5)
            return
        }
        // A nonzero status, or an unknown command above, reports error 5 without signalling the
        // channel, so the pending waitCmdResponse ends by timeout.
        if (response[AMOTA_LENGTH_SIZE_IN_PKT + AMOTA_CMD_SIZE_IN_PKT].toInt() and 0xFF != 0) {
            ("error occurred, response = " + response.toHex()).alogB()
            mOtaListener?.onError(5)
            return
        }
        when (cmd) {
            AmotaCommand.AMOTA_CMD_FW_HEADER -> {
                // Bytes 4..7 hold the offset in little-endian order; 04 01 00 00 gives 260.
                mFileOffset = response[4].toInt() and 0xFF or (
                        response[5].toInt() and 0xFF shl 8) or (
                        response[6].toInt() and 0xFF shl 16) or (
                        response[7].toInt() and 0xFF shl 24)
                "get AMOTA_CMD_FW_HEADER response, mFileOffset = $mFileOffset".alogB()
                releaseCmdResponse()
            }
            AmotaCommand.AMOTA_CMD_FW_DATA -> {
                "get AMOTA_CMD_FW_DATA response".alogB()
                // Data replies also signal the response channel, although sendOTABody never waits
                // on it.
                releaseCmdResponse()
            }
            AmotaCommand.AMOTA_CMD_FW_VERIFY -> {
                "get AMOTA_CMD_FW_VERIFY response".alogB()
                releaseCmdResponse()
            }
            AmotaCommand.AMOTA_CMD_FW_RESET -> {
                "get AMOTA_CMD_FW_RESET response".alogB()
                releaseCmdResponse()
            }
            else -> "get response from unknown command".alogB()
        }
    }

    fun releaseCmdResponse() {
        // With capacity 1 and trySend, a signal sent before anyone waits is kept for the next
        // receive. Further signals are dropped while one is buffered.
        cmdResponseChannel.trySend(Unit)
    }

    fun releaseWriteSemaphore() {
        // Each signal releases one waitGATTWriteComplete, which is how sendOneFrame learns its
        // write finished.
        dataWriteChannel.trySend(Unit)
    }

    /**
     * The GATT handle and characteristic are kept. Because the listener is cleared, callbacks
     * after reset reach no listener.
     */
    fun reset() {
        mFsInput?.close()
        mFsInput = null
        mFileSize = 0
        mFileOffset = 0
        mOtaFile = null
        mOtaListener = null
        mOtaJob?.cancel()
        mOtaJob = null
    }

    internal suspend fun sendFwHeader(): Boolean {
        otaByItem = ByteArray(48)
        // Fewer than 48 bytes read, or no open stream (read treated as 0), fails the header step.
        if (mFsInput?.read(otaByItem) ?: 0 < 48) {
            "invalid packed firmware length".alogB()
            return false
        }

        // Header bytes 8..11 hold the firmware length in little-endian order; 00 10 00 00 gives
        // 4096.
        mFileSize = (otaByItem[11].toInt() and 0x000000FF shl 24) or
                (otaByItem[10].toInt() and 0x000000FF shl 16) or
                (otaByItem[9].toInt() and 0x000000FF shl 8) or
                (otaByItem[8].toInt() and 0x000000FF)
        "mFileSize = $mFileSize  send fw header  ${otaByItem.toHex()}".alogB()
        if (sendOtaCmd(AmotaCommand.AMOTA_CMD_FW_HEADER, otaByItem, otaByItem.size)) {
            // The reply is parsed into mFileOffset by otaCmdResponse before start calls
            // setHeadOffset.
            return waitCmdResponse()
        } else {
            mFsInput?.close()
            return false
        }
    }

    /**
     * 发送数据到设备
     *
     * @return true 发送成功  false 发送失败
     */
    internal suspend fun sendOTABody(): Boolean {
        var sent = -1
        val fileSize = mFileSize
        // Counting starts at the device offset. With fileSize 2000 and offset 500 after a packet,
        // onProgress receives 25.
        var offset = mFileOffset
        "file size = $fileSize".alogB()
        while (offset < fileSize) {
            try {
                // Any exception from a packet counts as a failed send and ends the loop.
                sent = sentFwDataPacket()
            } catch (e: Exception) {
                e.printStackTrace()
                "sentFwDataPacket error $".alogB()
                sent = -1
            }

            if (sent < 0) {
                "sentFwDataPacket failed".alogB()
                mFsInput?.close()
                return false
            }
            // Advances by the bytes read, which match the bytes sent because readSize equals len
            // after init.
            offset += sent
            mOtaListener?.onProgress(offset * 100 / fileSize)
        }
        "send firmware data complete".alogB()
        return true
    }

    internal suspend fun sendVerifyCmd(): Boolean {
        "文件传输完成 发送验证报文 send fw verify cmd".alogB()
        if (sendOtaCmd(AmotaCommand.AMOTA_CMD_FW_VERIFY, null, 0)) {
            return waitCmdResponse()
        } else {
            "send FW verify cmd failed".alogB()
            mFsInput?.close()
            return false
        }
    }

    internal suspend fun sendResetCmd(): Boolean {
        return if (sendOtaCmd(AmotaCommand.AMOTA_CMD_FW_RESET, null, 0)) {
            waitCmdResponse()
        } else {
            false
        }
    }

    /**
     * 发送文件字节到设备
     *
     * @return 返回 发送成功后，发送的byte[] 长度, 发送失败 返回 -1
     */
    internal suspend fun sentFwDataPacket(): Int {
        val maxBlockSize = AMOTA_FW_PACKET_SIZE
        otaByItem = ByteArray(MAXIMUM_APP_PAYLOAD)
        val len = mFsInput?.read(otaByItem) ?: 0
        if (len <= 0) {
            "no data read from mFsInput".alogB()
            return -1
        }
        // After init, MAXIMUM_APP_PAYLOAD (mtu - 10) is below AMOTA_FW_PACKET_SIZE (mtu - 3), so
        // readSize equals len.
        val readSize = if (len < maxBlockSize) len else maxBlockSize
        if (sendOtaCmd(AmotaCommand.AMOTA_CMD_FW_DATA, otaByItem, readSize)) {
            // Data frames wait only for the write-complete signal, not for a device reply.
            return len
        }
        return -1
    }

    /**
     * 设置头部偏移量
     */
    internal fun setHeadOffset() {
        if (mFileOffset > 0) {
            "设置头部偏移量 $mFileOffset".alogB()
            // The header read already consumed 48 bytes, so the skip counts from just after the
            // header.
            mFsInput?.skip(mFileOffset.toLong())
        }
    }

    /**
     * 等待ota响应
     */
    internal suspend fun waitCmdResponse(): Boolean {
        // Returns false if releaseCmdResponse sends no signal within TIMEOUT.
        return withTimeoutOrNull(TIMEOUT) {
            cmdResponseChannel.receive()
            return@withTimeoutOrNull true
        } ?: false
    }

    /**
     * 等待写特征写入完成
     */
    internal suspend fun waitGATTWriteComplete(timeoutMs: Long): Boolean {
        // Same pattern on the write channel, with a timeout chosen by the caller.
        return withTimeoutOrNull(timeoutMs) {
            dataWriteChannel.receive()
            return@withTimeoutOrNull true
        } ?: false
    }

}
