/*
 * Sends a watch face to a connected watch over Bluetooth, reporting progress, success and errors
 * to a SendDialListener through runOnMain. send checks the connection, the dial capability and a
 * busy flag, then in a coroutine asks the watch for its installed dials. If the target id is
 * already on the watch it only sends a switch request. Otherwise it reads the local .bin files and
 * hands them to sendFile, which sends each file as a header, numbered packets and an end command.
 * The sending flag is shared state that blocks a second transfer until the first one finishes or
 * fails.
 */
package com.obdevex.aizo.help

import com.obdevex.aizo.base.DialFileByte
import com.obdevex.aizo.ble.ext.alogI
import com.obdevex.aizo.ble.ext.onErrorReturn
import com.obdevex.aizo.ble.ext.tryRepeatT
import com.obdevex.aizo.ble.util.Ktx
import com.obdevex.aizo.commend.AizoBtCommend
import com.obdevex.aizo.commend.AizoComHelp
import com.obdevex.aizo.commend.BtDials
import com.obdevex.aizo.ext.split
import com.obdevex.aizo.ext.toByteBig
import com.obdevex.aizo.ext.toIntBig
import com.obdevex.aizo.sdk.bean.CurrentDials
import com.obdevex.aizo.sdk.callback.SendDialListener
import com.obdevex.aizo.sdk.exce.AizoCommendException
import com.obdevex.aizo.sdk.util.LibDialUtil
import com.obdevex.aizo.util.ByteUtil
import com.obdevex.aizo.util.FileUtil
import java.io.File
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.io.readBytes
import kotlinx.coroutines.suspendCancellableCoroutine

class DialBeHelp(val aizoBtCommend: AizoBtCommend) : BaseBeHelp(aizoBtCommend) {

    /**
     * Set before the coroutine is launched, so a second call made before the first coroutine runs
     * is already rejected; it is cleared on normal completion and in the error handler.
     */
    private var sending = false

    /**
     * A lost connection is thrown straight to the caller, while every later failure is reported
     * through the listener. The early returns for an unsupported watch or a busy transfer leave
     * sending untouched.
     */
    @Throws(AizoCommendException::class)
    fun send(dialId: String, dialPath: String, listener: SendDialListener) {
        if (!aizoBtCommend.isConnect) {
            throw AizoCommendException("蓝牙手表已断开，无法发送表盘")
        }
        if (!aizoBtCommend.watchConfig.dial) {
            notifyError(listener, AizoCommendException("手表不支持更换表盘"))
            return
        }
        if (sending) {
            notifyError(listener, AizoCommendException("表盘文件发送失败"))
            return
        }
        this.sending = true
        scope.launch {
            Ktx.runIo {
                sending = true
                if (dialId.isEmpty()) {
                    throw AizoCommendException("表盘ID不能为空")
                }
                var watchDialId = dialId
                // DIY ids are mapped to the id the watch uses. The original dialId is still used
                // to find local files, and watchDialId is used to match the watch's list and is
                // sent in the file header.
                val isAizoDial = LibDialUtil.isDiyDailId(watchDialId)
                if (isAizoDial) {
                    watchDialId.let { watchDialId = LibDialUtil.getWatchDiyDailId(watchDialId) }
                }
                dialId.alogI("dialId")
                watchDialId.alogI("watchdialId")
                val dials = getDials()
                // A null list (the getDials error path) and an empty list are both treated as a
                // failure to read the watch.
                if (dials.isNullOrEmpty()) {
                    throw AizoCommendException("获取手表信息失败")
                }
                val anyDial = dials.any { it.dialId == watchDialId }
                // When the watch already holds the dial, nothing is uploaded; success requires a
                // reply of at least 3 bytes with 0x01 at index 2.
                if (anyDial) {
                    //手表上有此表盘
                    val areaCodeArray = AizoComHelp.switchWatchDials(watchDialId)
                    val byteArray =
                        aizoBtCommend.requestHex(areaCodeArray, byteArrayOf(0x20, 0x31))
                    if (byteArray == null || byteArray.isEmpty() || byteArray.size < 3) {
                        throw AizoCommendException("发送表盘失败")
                    }
                    if (byteArray[2].toInt() == 0x01) {
                        "切换表盘成功".alogI()
                        notifySuccess(listener)
                    } else {
                        "切换表盘失败".alogI()
                        throw AizoCommendException("发送表盘失败")
                    }
                } else if (hasDialFile(dialId, dialPath)) {
                    //手表上没此表盘
                    "需要发送表盘文件".alogI()
                    val dialFiles = getDialFiles(dialId, dialPath)
                    sendFile(dialFiles, watchDialId, dialId, listener)
                } else {
                    throw AizoCommendException("表盘文件不存在")
                }
                sending = false
            }.onErrorReturn {
                sending = false
                notifyError(listener, it)
            }.await()
        }
    }

    private suspend fun sendFile(
        list: MutableList<File>,
        watchDialId: String,
        dialId: String,
        listener: SendDialListener
    ) {
        // Walks backwards so that removeAt does not shift elements that have not been checked yet.
        for (index in list.indices.reversed()) {
            if (!list[index].isFile) {
                list.removeAt(index)
            }
        }
        val filterFiles: List<File> = list.filter {
            it.name.endsWith(".bin")
        }.sortedWith { file, file1 ->
            compareResFirstIgnoreCase(file, file1)
        }

        if (filterFiles.isEmpty()) throw AizoCommendException("表盘文件不存在")
        filterFiles.forEach { it.name.alogI("传输的文件") }
        //只有一个文件时使用类型 3
        val isRes = filterFiles.size == 1

        val byteListResult = mutableListOf<DialFileByte>()

        // Total packets across all files; it is the denominator for progress, so the percentage
        // covers the whole transfer rather than each file.
        var allSize = 0//总包数

        filterFiles.forEach { file ->
            val byteArray = file.readBytes()
            val byteList = byteArray.split(220)
            if (!byteList.isNullOrEmpty()) {
                val byteSize = byteArray.size
                allSize += byteList.size
                val fileHexType = when {
                    isRes -> 0x03
                    file.name.endsWith("res.bin") -> 0x02
                    else -> 0x01
                }
                byteListResult.add(DialFileByte(byteSize, fileHexType, byteList))
            }
        }
        if (allSize <= 0 || byteListResult.isEmpty()) {
            throw AizoCommendException("表盘文件不存在")
        }
        allSize.alogI("总包数")
        var errorTimes = 0//循环检测次数
        var sendSuccessSize = 0
        //开始发送
        var progress = 0
        notifyProgress(listener, progress)
        for (dialFileByte in byteListResult) {
            //文件
            var seq = 0//游标 用于循环检测和上报
            val byteList = dialFileByte.byteList
            if (byteList.isEmpty()) return
            val startTime = System.currentTimeMillis()
            "开始传输表盘文件".alogI()
            byteList.size.alogI("byteList")
            // Per-file header: 0x20, 0x20, the type byte, then the file's byte length as four
            // bytes from toByteBig, followed by the watch dial id bytes.
            val commodHeadArray = AizoComHelp.getFileCommodHeadArray(
                ByteUtil.concatAll(
                    byteArrayOf(
                        0x20,
                        0x20,
                        dialFileByte.fileHexType.toByte()
                    ),
                    dialFileByte.byteSize.toByteBig(4)
                )
            )
            val allArray = ByteUtil.concatAll(commodHeadArray, watchDialId.toByteArray())
            //准备发送文件指令
            val fileByteArray1 = aizoBtCommend.requestHex(allArray, byteArrayOf(0x40, 0x40))
            if (fileByteArray1 == null) {
                errorTimes = 0
                "获取手表回复超时".alogI()
                throw AizoCommendException("表盘文件发送失败")
            } else if (fileByteArray1.size > 2 && fileByteArray1[2].toInt() == 0x00) {
                seq = 0
                // seq only advances after an acknowledged packet, so a rejected packet is resent
                // with the same sequence number.
                while (seq in byteList.indices) {
                    seq.alogI("发送包序号=")
                    //发送一包，失败时重试
                    val byteArray = Ktx.runIo {
                        aizoBtCommend.requestHex(
                            AizoComHelp.sendFile(byteList[seq], seq, byteList.size),
                            byteArrayOf(0x41, 0x41),
                            2000L
                        )
                    }.tryRepeatT(3L, 0L) { it != null }
                    var result1 = false
                    var result2 = false
                    // A 3-byte reply carries its status at index 2; a 6-byte reply is split at 2
                    // and 4 and the middle piece is read as an int. Any other length or a null
                    // reply aborts the transfer.
                    if (byteArray != null && byteArray.size == 3) {
                        result1 = true
                        result2 = byteArray[2].toInt() == 0x00
                    } else if (byteArray != null && byteArray.size == 6) {
                        result1 = true
                        result2 = byteArray.split(2, 4)[1].toIntBig() == 0x00
                    }
                    "序号:$seq, 成功状态=>$result1".alogI()
                    if (result1) {
                        if (result2) {
                            seq++//下一包
                            sendSuccessSize++
                            errorTimes = 0
                            // Example: 3 packets sent out of 8 gives 3 / 8 * 100 = 37.5, truncated
                            // to 37; the listener is only called when this whole number changes.
                            val newProgress = (sendSuccessSize.toFloat() / allSize * 100).toInt()
                            if (newProgress != progress) {
                                progress = newProgress
                                notifyProgress(listener, newProgress)
                            }
                        } else {
                            // The check runs before the increment, so rejections 1 to 4 raise
                            // errorTimes to 4 and the fifth consecutive rejection of one packet
                            // aborts.
                            if (errorTimes >= 4) {
                                errorTimes = 0
                                throw AizoCommendException("表盘文件发送失败")
                            }
                            errorTimes++
                            "序号:$seq, 要求传输包重传".alogI()
                        }
                    } else {
                        errorTimes = 0
                        seq = 0
                        throw AizoCommendException("表盘文件发送失败")
                    }
                }
                seq = 0
                errorTimes = 0
                "传输完成".alogI()
                // After the last packet of a file, the two bytes from 0x2222.toByteBig(2) are
                // sent, and a reply with 0x01 at index 2 confirms the file.
                val endCommand = AizoComHelp.getFileCommodHeadArray(0x2222.toByteBig(2))
                val byteArray = aizoBtCommend.requestHex(endCommand, byteArrayOf(0x42, 0x42))
                if (byteArray == null || byteArray.isEmpty() || byteArray.size <= 2 || byteArray[2].toInt() != 0x01) {
                    "文件上报失败".alogI()
                    throw AizoCommendException("表盘文件发送失败")
                } else {
                    // This only holds once packets from every file are counted, so success is
                    // reported once, after the last file.
                    if (sendSuccessSize == allSize) {
                        notifySuccess(listener)
                    }
                }
            } else {
                "手表无法接收表盘".alogI()
                errorTimes = 0
                // The status byte is passed as the exception state, and notifyError gives it to
                // the listener so the caller can tell low battery, charging and dial-in-use apart.
                when (fileByteArray1.getOrNull(2)?.toInt()) {
                    0x02 -> {
                        throw AizoCommendException("表盘文件发送失败，手表电量过低", 0x02)
                    }
                    0x03 -> {
                        throw AizoCommendException("表盘文件发送失败，手表充电中", 0x03)
                    }
                    0x04 -> {
                        throw AizoCommendException("表盘文件发送失败，请切换到其它表盘后下载", 0x04)
                    }
                    else -> {
                        throw AizoCommendException("表盘文件发送失败")
                    }
                }
            }
            val endTime = System.currentTimeMillis()
            "表盘传输结束, 总耗时=${(endTime - startTime) / 1000}秒".alogI()
        }
    }

    /**
     * 第二个文件名含 res 时返回 -1，否则返回 1
     */
    private fun compareResFirst(o1: File, o2: File): Int {
        return if (o2.name.contains("res")) -1 else 1
    }

    /**
     * Works like compareResFirst, but the name is lowercased first so "RES" and "Res" also match.
     */
    private fun compareResFirstIgnoreCase(o1: File, o2: File): Int {
        return if (o2.name.lowercase(Locale.getDefault()).contains("res")) -1 else 1
    }

    private fun hasDialFile(dialId: String?, dialPath: String?): Boolean {
        if (dialId.isNullOrBlank()) return false
        // A blank path falls back to the default folder LibDialUtil gives for this id; the folder
        // must exist, be non-empty and hold at least one .bin file.
        val path = if (dialPath.isNullOrBlank()) LibDialUtil.getDailFilePath(dialId) else dialPath
        return FileUtil.isFileExists(path) &&
                FileUtil.listFilesInDir(path).isNullOrEmpty().not() &&
                FileUtil.listFilesInDir(path).any { it.name.endsWith(".bin") }
    }

    private fun getDialFiles(dialId: String, dialPath: String): MutableList<File> {
        // Files are read from the folder hasDialFile checked.
        val dailFilePath = if (dialPath.isBlank()) LibDialUtil.getDailFilePath(dialId) else dialPath
        // The list is mutable because sendFile removes entries that are not regular files.
        return FileUtil.listFilesInDir(dailFilePath).sortedWith { o1, o2 ->
            compareResFirst(o1, o2)
        }.toMutableList()
    }

    private suspend fun getDials(): List<CurrentDials>? {
        // Turns the BtDials callback into a suspend call: the error callback resumes with null,
        // which send treats as a failure.
        return suspendCancellableCoroutine {
            BtDials.synchronizeWatchDials(scope, aizoBtCommend, error = {
                it.resume(null)
            }) { list ->
                it.resume(list)
            }
        }
    }

    /**
     * Exceptions from the listener are swallowed by runCatching; a non-AizoCommendException error
     * is reported with state 1.
     */
    fun notifyError(listener: SendDialListener, throwable: Throwable) {
        runOnMain {
            runCatching {
                when (throwable) {
                    is AizoCommendException -> {
                        listener.error(throwable, throwable.state)
                    }
                    else -> {
                        listener.error(throwable, 1)
                    }
                }
            }
        }
    }

    /**
     * Called from the transfer coroutine, so the listener call is moved through runOnMain.
     */
    fun notifyProgress(listener: SendDialListener, progress: Int) {
        runOnMain {
            runCatching { listener.progress(progress) }
        }
    }

    /**
     * In sendFile this is reached only after the final end command is confirmed.
     */
    fun notifySuccess(listener: SendDialListener) {
        runOnMain {
            runCatching { listener.success() }
        }
    }
}
