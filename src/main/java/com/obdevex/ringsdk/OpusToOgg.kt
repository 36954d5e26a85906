/*
 * Packs an Opus recording into Ogg bytes on an IO worker, delivers them to the callback on the
 * main thread, and suspends until the IO work completes.
 */
package com.obdevex.ringsdk

import com.obdevex.ringsdk.bean.OpusFileBean
import com.obdevex.ringsdk.callback.OggFileCallback
import com.obdevex.ringsdk.ext.logIx
import com.obdevex.ringsdk.voicerecord.VoiceRecordManager
import com.obdevex.aizo.ble.util.Ktx.runIo

/**
 * 将OPUS文件封装为ogg数据
 * @param    opusFile        OPUS文件
 * @param    callback        封装的OGG数据结果回调（主线程执行），失败时为空数组
 */
suspend fun opusToOgg(opusFile: OpusFileBean, callback: OggFileCallback) {
    runIo {
        val s = VoiceRecordManager.toOggStream(opusFile)
        // Empty output counts as failure, and the callback then gets an empty array, never null.
        if (s.isNotEmpty()) {
            logIx("OPUS码流封装OGG文件成功，文件字节数=${s.size}")
            ServiceSdkCommandV2.runMain {
                callback.onResult(s)
            }
        } else {
            logIx("OPUS码流封装OGG文件失败")
            ServiceSdkCommandV2.runMain {
                callback.onResult(byteArrayOf())
            }
        }
    }.await()
}
