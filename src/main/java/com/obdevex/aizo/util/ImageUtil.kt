/*
 * Detects an image format from a file's first 12 bytes: the file overload opens the stream and
 * closes it once opened, the stream overload reads the header, and the byte overload matches hex
 * signatures; any IOException is logged and yields ImageType.TYPE_UNKNOW.
 */
package com.obdevex.aizo.util

import com.obdevex.aizo.bean.ImageType
import com.obdevex.aizo.ble.ext.alog
import com.obdevex.aizo.ext.toHex
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.util.Locale

object ImageUtil {

    fun getImageType(file: File): Int {
        val inputStream: FileInputStream = try { FileInputStream(file) } catch (e: IOException) { e.alog(); return ImageType.TYPE_UNKNOW }
        return try { getImageType(inputStream) } catch (e: IOException) { e.alog(); ImageType.TYPE_UNKNOW } finally { try{ inputStream.close() } catch (e: IOException){ e.alog() } }
    }

    private fun getImageType(inpStr: InputStream?): Int {
        if (inpStr == null) return ImageType.TYPE_UNKNOW
        return try {
            val bytes = ByteArray(12)
            if (inpStr.read(bytes) != -1) getImageType(bytes) else ImageType.TYPE_UNKNOW
        } catch (e: IOException) { e.alog(); ImageType.TYPE_UNKNOW }
    }

    private fun getImageType(bytes: ByteArray): Int {
        val type = bytes.toHex(false).uppercase(Locale.getDefault())
        // Branches are tried in order on the uppercase hex string, and most use contains, so a
        // signature found at any offset in the header counts and an earlier branch wins.
        return when {
            type.contains("FFD8FF") -> ImageType.TYPE_JPG
            type.contains("89504E47") -> ImageType.TYPE_PNG
            type.contains("47494638") -> ImageType.TYPE_GIF
            type.contains("49492A00") || type.contains("4D4D002A") -> ImageType.TYPE_TIFF
            type.contains("424D") -> ImageType.TYPE_BMP
            // WebP alone needs both the first and the last four header bytes to match.
            type.startsWith("52494646") && type.endsWith("57454250") -> ImageType.TYPE_WEBP
            type.contains("00000100") || type.contains("00000200") -> ImageType.TYPE_ICO
            else -> ImageType.TYPE_UNKNOW
        }
    }
}
