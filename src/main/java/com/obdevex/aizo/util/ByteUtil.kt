/*
 * Joins byte arrays into one new array, and loads a whole asset file through the context from
 * AizoProvider, logging any error and returning null rather than throwing it.
 */
package com.obdevex.aizo.util

import android.content.res.AssetManager
import com.obdevex.aizo.base.AizoProvider
import com.obdevex.aizo.ble.ext.alog
import java.io.IOException
import java.io.InputStream
import java.util.Arrays

object ByteUtil {
    fun concatAll(first: ByteArray, vararg rest: ByteArray): ByteArray {
        var totalLength = first.size
        for (array in rest) {
            totalLength += array.size
        }
        // copyOf pads the first array with zeros up to the total size, then each later array is
        // written at the running offset; for example, sizes 2 and 3 give 5 bytes with the second
        // array starting at index 2.
        val result = Arrays.copyOf(first, totalLength)
        var offset = first.size
        for (array in rest) {
            System.arraycopy(array, 0, result, offset, array.size)
            offset += array.size
        }
        return result
    }

    @Throws(IOException::class)
    fun readFileFromAssets(groupPath: String?, filename: String): ByteArray? {
        val assets: AssetManager = AizoProvider.getContext().assets
        var code: ByteArray? = null
        var inputStream: InputStream? = null
        try {
            inputStream = if (groupPath != null) {
                assets.open("$groupPath/$filename")
            } else {
                assets.open(filename)
            }
            code = ByteArray(inputStream.available())
            inputStream.read(code)
        } catch (e: Throwable) {
            e.alog()
        } finally {
            inputStream?.close()
        }
        return code
    }
}
