package com.bravotia.ring_sdk.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.obdevex.ringsdk.ServiceSdkCommandV2
import com.obdevex.ringsdk.bean.OpusFileBean
import com.obdevex.ringsdk.bean.devicesetting.VoiceRecordSettingResult
import com.obdevex.ringsdk.callback.DeviceStorageStateCallback
import com.obdevex.ringsdk.callback.OggFileCallback
import com.obdevex.ringsdk.callback.VoiceRecordSettingCallback
import kotlin.io.deleteRecursively
import kotlin.io.nameWithoutExtension
import kotlin.io.readBytes
import kotlin.io.writeBytes

class AndroidRingSDKAdapter : RingSDKAdapter {

    @SuppressLint("StaticFieldLeak")
    private var appContext: Context? = null

    /**
     * Every completion is posted to the main looper, so callers always get results on the main
     * thread, even when SDK callbacks arrive on another thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // ==================== Audio Recording Params ====================

    override fun setRecordParams(bitrate: Int, volume: Int, light: Int, completion: (Result<Boolean>) -> Unit) {
        Log.i(TAG, "setRecordParams: bitrate=$bitrate volume=$volume light=$light")
        // When not connected, the failure is posted rather than returned, so the completion never
        // runs before this method returns.
        if (!isConnected()) { mainHandler.post { completion(Result.failure(Exception("Ring not connected"))) }; return }
        // The SDK takes volume before bitrate, which is the reverse of this method's parameter
        // order.
        ServiceSdkCommandV2.setVoiceRecordParam(
            volume, bitrate, light,
            object : VoiceRecordSettingCallback {
                override fun onResult(result: VoiceRecordSettingResult) {
                    Log.d(TAG, "setRecordParams result: code=${result.code}")
                    // Only result code 1 counts as true. Any other code is still delivered as
                    // success(false), not as a failure.
                    mainHandler.post { completion(Result.success(result.code == 1)) }
                }
            }
        )
    }

    override fun queryAudioStorageStatus(type: Int, completion: (Result<Map<String, Any?>>) -> Unit) {
        Log.i(TAG, "queryAudioStorageStatus: type=$type")
        if (!isConnected()) { mainHandler.post { completion(Result.failure(Exception("Ring not connected"))) }; return }
        ServiceSdkCommandV2.getDeviceStorageState(type, object : DeviceStorageStateCallback {
            override fun onResult(result: com.obdevex.ringsdk.bean.DeviceAudioStorageStatusBean) {
                Log.d(TAG, "queryAudioStorageStatus: sizeMax=${result.sizeMax} sizeUsed=${result.sizeUsed} fileMax=${result.fileNumberMax} fileCount=${result.fileCount}")
                mainHandler.post { completion(Result.success(mapOf(
                    "sizeMax" to result.sizeMax, "sizeUsed" to result.sizeUsed,
                    "fileNumberMax" to result.fileNumberMax, "fileCount" to result.fileCount
                ))) }
            }
        })
    }

    override fun clearAudioCache(completion: (Result<Boolean>) -> Unit) {
        Log.i(TAG, "clearAudioCache")
        val context = appContext
        // Without a context, the file operations fail with "No context".
        if (context == null) { mainHandler.post { completion(Result.failure(Exception("No context"))) }; return }
        try {
            val cacheDir = java.io.File(context.filesDir, "voice_record")
            // A missing directory still counts as success.
            if (cacheDir.exists()) {
                cacheDir.deleteRecursively()
                Log.d(TAG, "clearAudioCache: deleted $cacheDir")
            }
            mainHandler.post { completion(Result.success(true)) }
        } catch (e: Exception) {
            Log.e(TAG, "clearAudioCache error: ${e.message}")
            mainHandler.post { completion(Result.failure(e)) }
        }
    }

    override fun getAudioFileList(completion: (Result<List<Map<String, Any?>>>) -> Unit) {
        Log.i(TAG, "getAudioFileList")
        val context = appContext
        if (context == null) { mainHandler.post { completion(Result.failure(Exception("No context"))) }; return }
        try {
            val cacheDir = java.io.File(context.filesDir, "voice_record")
            val fileList = mutableListOf<Map<String, Any?>>()
            if (cacheDir.exists() && cacheDir.isDirectory) {
                // Only ".opus" files are listed. A null result from listFiles yields an empty
                // list.
                val files = cacheDir.listFiles { _, name -> name.endsWith(".opus") }
                // Files are listed newest first. Dates use the device's default locale and time
                // zone.
                files?.sortedByDescending { it.lastModified() }?.forEach { file ->
                    val dateFormat = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
                    val dateStr = dateFormat.format(java.util.Date(file.lastModified()))
                    fileList.add(mapOf(
                        "fileName" to file.name,
                        "fileSize" to file.length(),
                        "filePath" to file.absolutePath,
                        "createDate" to dateStr
                    ))
                }
            }
            Log.d(TAG, "getAudioFileList: found ${fileList.size} files")
            mainHandler.post { completion(Result.success(fileList)) }
        } catch (e: Exception) {
            Log.e(TAG, "getAudioFileList error: ${e.message}")
            mainHandler.post { completion(Result.failure(e)) }
        }
    }

    // ==================== Audio Conversion ====================

    private val opusFileBeanCache: MutableMap<String, OpusFileBean> = java.util.concurrent.ConcurrentHashMap()

    override fun convertOpusToOgg(filePath: String, completion: (Result<String?>) -> Unit) {
        Log.i(TAG, "convertOpusToOgg: filePath=$filePath")
        val context = appContext
        if (context == null) { mainHandler.post { completion(Result.failure(Exception("No context"))) }; return }

        val opusFile = java.io.File(filePath)
        if (!opusFile.exists()) {
            Log.e(TAG, "convertOpusToOgg: opus file not found: $filePath")
            // A missing source file yields success(null), not a failure. Callers must check for
            // null.
            mainHandler.post { completion(Result.success(null)) }
            return
        }

        // "a.opus" maps to "a.ogg". Only the last extension is dropped, so "a.b.opus" maps to
        // "a.b.ogg".
        val oggFileName = opusFile.nameWithoutExtension + ".ogg"

        // Check if OGG already exists (next to opus file)
        val existingOgg = java.io.File(opusFile.parentFile, oggFileName)
        // Zero-length OGG files are ignored and converted again, so a truncated earlier write is
        // not returned as a result.
        if (existingOgg.exists() && existingOgg.length() > 0) {
            Log.d(TAG, "convertOpusToOgg: using existing OGG ${existingOgg.absolutePath}")
            mainHandler.post { completion(Result.success(existingOgg.absolutePath)) }
            return
        }

        // Check voice_record_ogg dir
        val oggDir = java.io.File(context.filesDir, "voice_record_ogg")
        val oggFileInDir = java.io.File(oggDir, oggFileName)
        if (oggFileInDir.exists() && oggFileInDir.length() > 0) {
            Log.d(TAG, "convertOpusToOgg: using existing OGG from alt dir ${oggFileInDir.absolutePath}")
            mainHandler.post { completion(Result.success(oggFileInDir.absolutePath)) }
            return
        }

        // Need to convert via vendor SDK
        Log.d(TAG, "convertOpusToOgg: no existing OGG, calling vendor SDK")
        // Cached beans are looked up by exact file name first, then by any key starting with the
        // name without extension. With several prefix matches, which one wins depends on the map's
        // unordered iteration.
        var bean = opusFileBeanCache[opusFile.name]
        if (bean == null) {
            bean = opusFileBeanCache.entries.firstOrNull { it.key.startsWith(opusFile.nameWithoutExtension) }?.value
        }
        if (bean == null) {
            // With no cached bean, the whole opus file is read into memory and handed to the SDK.
            val data = opusFile.readBytes()
            bean = OpusFileBean().apply {
                fileName = opusFile.name
                fileBytes = data
            }
        }

        ServiceSdkCommandV2.opusToOgg(
            bean,
            object : OggFileCallback {
                override fun onResult(oggByte: ByteArray) {
                    // An empty conversion result is also reported as success(null).
                    if (oggByte.isEmpty()) {
                        Log.e(TAG, "convertOpusToOgg: conversion returned empty bytes")
                        mainHandler.post { completion(Result.success(null)) }
                        return
                    }
                    // Save OGG file
                    val ogName = opusFile.nameWithoutExtension + ".ogg"
                    val outDir = java.io.File(context.filesDir, "voice_record_ogg")
                    if (!outDir.exists()) outDir.mkdirs()
                    val outFile = java.io.File(outDir, ogName)
                    // The output goes to voice_record_ogg, so on later calls the
                    // alternate-directory check finds it.
                    outFile.writeBytes(oggByte)
                    Log.d(TAG, "convertOpusToOgg: saved OGG to ${outFile.absolutePath}")
                    mainHandler.post { completion(Result.success(outFile.absolutePath)) }
                }
            }
        )
    }

    // ==================== Audio Decode Opus to PCM ====================

    override fun decodeOpusToPcm(filePath: String, completion: (Result<String?>) -> Unit) {
        Log.i(TAG, "decodeOpusToPcm: filePath=$filePath")
        val context = appContext
        if (context == null) { mainHandler.post { completion(Result.failure(Exception("No context"))) }; return }

        // Find the OGG file: try same dir with .ogg extension, then voice_record_ogg dir
        val oggPathSameDir = filePath.replace(".opus", ".ogg")
        val oggPathAltDir = filePath.replace("voice_record/", "voice_record_ogg/").replace(".opus", ".ogg")
        // The candidates are tried in order: the OGG beside the input, the OGG in
        // voice_record_ogg, then the given path itself.
        val ogg = when {
            java.io.File(oggPathSameDir).exists() -> java.io.File(oggPathSameDir)
            java.io.File(oggPathAltDir).exists() -> java.io.File(oggPathAltDir)
            java.io.File(filePath).exists() -> java.io.File(filePath)
            else -> null
        }

        if (ogg == null) {
            Log.e(TAG, "decodeOpusToPcm: no audio file found for $filePath")
            mainHandler.post { completion(Result.success(null)) }
            return
        }

        Log.d(TAG, "decodeOpusToPcm: input=${ogg.absolutePath}")
        try {
            val extractor = android.media.MediaExtractor()
            extractor.setDataSource(ogg.absolutePath)

            // Find audio track
            var audioTrackIndex = -1
            var mime = ""
            for (i in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(i)
                val trackMime = format.getString(android.media.MediaFormat.KEY_MIME) ?: ""
                if (trackMime.startsWith("audio/")) {
                    audioTrackIndex = i
                    mime = trackMime
                    extractor.selectTrack(i)
                    break
                }
            }
            if (audioTrackIndex < 0) {
                Log.e(TAG, "decodeOpusToPcm: no audio track found")
                extractor.release()
                mainHandler.post { completion(Result.success(null)) }
                return
            }

            val inputFormat = extractor.getTrackFormat(audioTrackIndex)
            Log.d(TAG, "decodeOpusToPcm: mime=$mime, sampleRate=${inputFormat.getInteger(android.media.MediaFormat.KEY_SAMPLE_RATE)}, channels=${inputFormat.getInteger(android.media.MediaFormat.KEY_CHANNEL_COUNT)}")

            val decoder = android.media.MediaCodec.createDecoderByType(mime)
            decoder.configure(inputFormat, null, null, 0)
            decoder.start()

            // Output PCM file
            val pcmDir = java.io.File(context.filesDir, "voice_record_pcm")
            if (!pcmDir.exists()) pcmDir.mkdirs()
            val pcmFile = java.io.File(pcmDir, ogg.nameWithoutExtension + ".pcm")
            val pcmOut = java.io.FileOutputStream(pcmFile)

            val bufferInfo = android.media.MediaCodec.BufferInfo()
            var isInputDone = false
            var isOutputDone = false
            val timeoutUs = 10_000L

            val sampleRate = inputFormat.getInteger(android.media.MediaFormat.KEY_SAMPLE_RATE)
            val channelCount = inputFormat.getInteger(android.media.MediaFormat.KEY_CHANNEL_COUNT)

            while (!isOutputDone) {
                // Feed input
                if (!isInputDone) {
                    val inputIndex = decoder.dequeueInputBuffer(timeoutUs)
                    if (inputIndex >= 0) {
                        val inputBuffer = decoder.getInputBuffer(inputIndex)!!
                        val sampleSize = extractor.readSampleData(inputBuffer, 0)
                        // A negative sample size means the extractor is exhausted. An empty buffer
                        // flagged end-of-stream tells the decoder no more input follows.
                        if (sampleSize < 0) {
                            decoder.queueInputBuffer(inputIndex, 0, 0, 0, android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            isInputDone = true
                        } else {
                            // The extractor's sample time is passed as the presentation time, and
                            // the extractor then advances to the next sample.
                            decoder.queueInputBuffer(inputIndex, 0, sampleSize, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }

                // Drain output
                val outputIndex = decoder.dequeueOutputBuffer(bufferInfo, timeoutUs)
                if (outputIndex >= 0) {
                    // The end-of-stream flag is checked before the copy, so any data in the final
                    // buffer is still written.
                    if (bufferInfo.flags and android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                        isOutputDone = true
                    }
                    val outputBuffer = decoder.getOutputBuffer(outputIndex)
                    if (outputBuffer != null && bufferInfo.size > 0) {
                        val pcmData = ByteArray(bufferInfo.size)
                        // Position and limit are set to the valid region, so only bufferInfo.size
                        // bytes from bufferInfo.offset are copied.
                        outputBuffer.position(bufferInfo.offset)
                        outputBuffer.limit(bufferInfo.offset + bufferInfo.size)
                        outputBuffer.get(pcmData)
                        pcmOut.write(pcmData)
                    }
                    // Every dequeued output buffer is released, including the last one, so the
                    // decoder can reuse it.
                    decoder.releaseOutputBuffer(outputIndex, false)
                }
            }

            pcmOut.flush()
            pcmOut.close()
            decoder.stop()
            decoder.release()
            extractor.release()

            // Resample to 16kHz mono if needed
            var finalPcmPath = pcmFile.absolutePath
            // Output is normalized to 16 kHz mono. When the input already matches, the decoded
            // file is returned unchanged.
            if (sampleRate != 16000 || channelCount != 1) {
                Log.d(TAG, "decodeOpusToPcm: resampling from ${sampleRate}Hz/${channelCount}ch to 16kHz/mono")
                finalPcmPath = resamplePcm(pcmFile.absolutePath, sampleRate, channelCount)
                // After resampling, only the "_16k.pcm" file remains.
                pcmFile.delete() // Remove intermediate file
            }

            Log.d(TAG, "decodeOpusToPcm: PCM saved to $finalPcmPath")
            mainHandler.post { completion(Result.success(finalPcmPath)) }
        } catch (e: Exception) {
            Log.e(TAG, "decodeOpusToPcm failed: ${e.message}", e)
            mainHandler.post { completion(Result.failure(e)) }
        }
    }

    /**
     * This is nearest-sample resampling of 16-bit little-endian PCM, with channels averaged. For
     * example, 48000 Hz stereo for 1 s is 192000 bytes, so numSamples = 48000, ratio = 1/3, and
     * the output is 16000 samples, or 32000 bytes. Output sample i reads source frame 3i.
     */
    private fun resamplePcm(pcmPath: String, srcRate: Int, srcChannels: Int): String {
        val srcFile = java.io.File(pcmPath)
        val srcBytes = srcFile.readBytes()
        // One frame is srcChannels × 2 bytes, and trailing bytes that do not fill a whole frame
        // are dropped.
        val numSamples = srcBytes.size / (srcChannels * 2) // 16-bit
        val ratio = 16000.0 / srcRate
        val dstNumSamples = (numSamples * ratio).toInt()
        val dstBytes = ByteArray(dstNumSamples * 2) // 16kHz mono 16-bit

        for (i in 0 until dstNumSamples) {
            // The index is clamped to the last source frame so that rounding in the ratio cannot
            // read past the end. With numSamples 0, dstNumSamples is 0 and the loop does not run.
            val srcIdx = (i.toDouble() / ratio).toInt().coerceAtMost(numSamples - 1)
            // Average channels if stereo
            var sample = 0L
            for (c in 0 until srcChannels) {
                val byteIdx = (srcIdx * srcChannels + c) * 2
                if (byteIdx + 1 < srcBytes.size) {
                    // The low byte is masked to stay unsigned, and toShort restores the sign
                    // carried by the high byte.
                    val s = (srcBytes[byteIdx].toInt() and 0xFF) or (srcBytes[byteIdx + 1].toInt() shl 8)
                    sample += s.toShort().toLong()
                }
            }
            // Integer division truncates toward zero, so averaging -3 and 0 gives -1.
            sample /= srcChannels
            val outIdx = i * 2
            dstBytes[outIdx] = (sample.toInt() and 0xFF).toByte()
            dstBytes[outIdx + 1] = (sample.toInt() shr 8 and 0xFF).toByte()
        }

        val dstFile = java.io.File(srcFile.parent, srcFile.nameWithoutExtension + "_16k.pcm")
        dstFile.writeBytes(dstBytes)
        return dstFile.absolutePath
    }

    companion object {
        private const val TAG = "RingSDK.Android"
    }

}
