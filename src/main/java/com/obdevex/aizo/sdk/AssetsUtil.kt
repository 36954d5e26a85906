/*
 * Reads one file from the app's assets, optionally under a subdirectory, into a byte array, using
 * the context that AizoProvider supplies. Errors are logged rather than thrown, and the caller
 * then gets null.
 */
package com.obdevex.aizo.sdk

import android.content.res.AssetManager
import com.obdevex.aizo.base.AizoProvider
import com.obdevex.aizo.ble.ext.alog
import java.io.IOException
import java.io.InputStream

object AssetsUtil {

    /**
     * 从 Assets 目录或其子目录中读取指定名称的文件到数组
     *
     * @param groupPath String?
     * @param filename String
     * @return ByteArray?
     */
    @Throws(IOException::class)
    fun readFileFromAssets(groupPath: String?, filename: String): ByteArray? {
        val assetManager: AssetManager = AizoProvider.getContext().assets
        var data: ByteArray? = null
        var ins: InputStream? = null
        try {
            ins = if (groupPath != null) {
                assetManager.open(groupPath + "/" + filename)//注意子目录的写法
            } else {
                assetManager.open(filename)
            }
            val size = ins.available() // 获取到文件的大小
            data = ByteArray(size) // 创建一个字节数组，其大小与文件的大小一样
            ins.read(data) // 读取数据到字节数组中
        } catch (e: Throwable) {
            // Any failure, including a missing file thrown by open, ends up here. If read fails
            // after the array was allocated, the caller still gets that array, possibly not
            // filled.
            alog(e)
        } finally {
            ins?.close()
        }
        return data
    }
}
