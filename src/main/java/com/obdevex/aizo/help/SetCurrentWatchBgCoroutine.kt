/*
 * Turns a picture into a watch-dial background (isBg true) or foreground image and sends it to the
 * watch. A null or empty path instead sends null through doSendBg. Otherwise, it reads the current
 * dial path and maps it to a dial id path. It sizes the image to the screen or the dial thumbnail,
 * saves it as a PNG under dialDir, compresses it to a second file, transfers that file and finally
 * passes it to doSendBg. Each failed step reports throwDialError(28, "RES_ERR_END").
 */
package com.obdevex.aizo.help

import com.obdevex.aizo.base.AizoConfig
import com.obdevex.aizo.ble.util.Ktx
import com.obdevex.aizo.ext.checkDelete
import com.obdevex.aizo.ext.checkMkdirs
import com.obdevex.aizo.util.DialUtil
import com.obdevex.aizo.watch.JlBtConnecter
import com.jieli.jl_fatfs.interfaces.OnFatFileProgressListener
import java.io.File

internal suspend fun WatchHelp.setCurrentWatchBgCoroutine(
    imageFilePath: String?,
    listener: OnFatFileProgressListener,
    isBg: Boolean
) {
    // No image work is done here, and the listener is handed straight to doSendBg with a null
    // image.
    if (imageFilePath.isNullOrEmpty()) {
        doSendBg(null, listener)
        return
    }
    //恢复默认背景
    //复制图片资源,生成一张新的背景图
    //首先得转换
    val path = Ktx.runIo { setCurrentWatchBgCurrentPath(this@setCurrentWatchBgCoroutine) }.await()

    //获取当前表盘序号路径
    val result = DialUtil.dialId2Path(path)


    if (result.isNullOrEmpty()) {
        throwDialError(28, "RES_ERR_END")
    }
    // If the connection object or its watchAbout is null, the size becomes -1, which the check
    // below treats as a failure.
    val w = (if (isBg) {
        JlBtConnecter.commend?.getScreenWidth()
    } else {
        JlBtConnecter.commend?.watchAbout?.dialThumbWidth
    }) ?: -1
    val h = (if (isBg) {
        JlBtConnecter.commend?.getScreenHeight()
    } else {
        JlBtConnecter.commend?.watchAbout?.dialThumbHeight
    }) ?: -1
    if (w == -1 || h == -1) {
        throwDialError(28, "RES_ERR_END")
    }

    val bit = Ktx.runIo { setCurrentWatchBgBit(imageFilePath) }.await()
    if (bit == null) {
        throwDialError(28, "RES_ERR_END")
        return
    }

    //生成临时图片
    val temp = Ktx.runIo { setCurrentWatchBgTemp(bit, w, h, isBg) }.await()

    //表盘的背景
    val imgPathDial = "$dialDir${File.separator}${if (isBg) AizoConfig.JL_DIAL_BG else AizoConfig.JL_DIAL_FG}_${
        result?.replace("/", "")
    }.png"
    // Both names come from the same dial id path. For "/WATCH1", the PNG gets the suffix
    // "_WATCH1.png", with every slash removed. This path only drops "/WATCH" and appends "1" to
    // the prefix.
    val imageAboutPath =
        "$dialDir${File.separator}${if (isBg) AizoConfig.JL_DIAL_BG else AizoConfig.JL_DIAL_FG}${
            result?.replace("/WATCH", "")
        }"
    val img = File(dialDir)
    img.checkMkdirs()
    // Both outputs are removed first, so a file from an earlier run cannot be compressed or sent
    // in place of the new one.
    File(imgPathDial).checkDelete()
    File(imageAboutPath).checkDelete()
    val saveSuccess = Ktx.runIo { setCurrentWatchBgSaveSuccess(temp, imgPathDial) }.await()
    if (!saveSuccess) {
        throwDialError(28, "RES_ERR_END")
        return
    }
    //压缩图片
    val compressImg = doCompressImg(imgPathDial, imageAboutPath)
    if (compressImg.isEmpty()) {
        throwDialError(28, "RES_ERR_END")
        return
    }
    //开始传输
    val send = Ktx.runIo { setCurrentWatchBgSend(this@setCurrentWatchBgCoroutine, compressImg, listener) }.await()
    // Only a successful transfer passes the compressed file to doSendBg.
    if (!send) {
        throwDialError(28, "RES_ERR_END")
    } else
        doSendBg(compressImg, listener)
}
