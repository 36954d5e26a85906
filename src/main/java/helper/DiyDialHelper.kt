/*
 * Turns an image file into a raw RGB565 dial background. It reads the screen size from
 * AizoBtCommend, decodes the image, scales it when its size differs, packs each pixel into two
 * bytes, and writes res.bin into the dial's folder. It throws AizoCommendException when the screen
 * size or the image is unusable, and IOException when the folder cannot be made.
 */
package helper

import android.graphics.BitmapFactory
import com.obdevex.aizo.commend.AizoBtCommend
import com.obdevex.aizo.ext.zoomTo
import com.obdevex.aizo.help.BaseBeHelp
import com.obdevex.aizo.sdk.exce.AizoCommendException
import com.obdevex.aizo.sdk.util.LibDialUtil
import java.io.File
import java.io.IOException

/**
 * DIY 表盘: 把一张图片做成样式 style 的表盘背景文件, DialBeHelp 之后按表盘ID发送.
 */
class DiyDialHelper(val aizoBtCommend: AizoBtCommend) : BaseBeHelp(aizoBtCommend) {

    /**
     * The image is scaled to the screen and written as RGB565 (2 bytes a pixel, big-endian) to
     * res.bin in the dial's folder (LibDialUtil.getDailFilePath).
     *
     * @return 表盘ID "DIY<样式>_<时间>"
     */
    @Throws(AizoCommendException::class, IOException::class)
    fun createDiyDial(path: String, style: Int): String {
        val width = aizoBtCommend.getScreenWidth()
        val height = aizoBtCommend.getScreenHeight()
        if (width <= 0 || height <= 0) throw AizoCommendException("获取手表信息失败")
        val bitmap = BitmapFactory.decodeFile(path) ?: throw AizoCommendException("图片无法解析")
        val scaled = if (bitmap.width != width || bitmap.height != height) bitmap.zoomTo(width, height) else bitmap
        val pixels = IntArray(width * height)
        // The stride equals the width, so pixels are row-major with no padding.
        scaled.getPixels(pixels, 0, width, 0, 0, width, height)
        val bin = ByteArray(pixels.size * 2)
        pixels.forEachIndexed { i, color ->
            val rgb565 = ((color shr 8) and 0xF800) or ((color shr 5) and 0x07E0) or ((color shr 3) and 0x001F)
            // The high byte is written first, so 0xFC00 is stored as FC 00.
            bin[i * 2] = (rgb565 shr 8).toByte()
            bin[i * 2 + 1] = rgb565.toByte()
        }
        // The millisecond time makes each call's id and folder distinct.
        val dialId = "DIY${style}_${System.currentTimeMillis()}"
        val dir = File(LibDialUtil.getDailFilePath(dialId))
        // An existing folder is reused; a failed mkdirs on a missing folder throws before anything
        // is written.
        if (!dir.isDirectory && !dir.mkdirs()) throw IOException("无法创建目录 ${dir.path}")
        File(dir, "res.bin").writeBytes(bin)
        return dialId
    }
}
