/*
 * Routes recording, sync and playback calls from the Flutter channel either to the adapter or to a
 * local MediaPlayer. Most methods enqueue a job on the shared SerialQueue and reply through
 * respond, wrapping adapter failures as AUDIO_ERR FlutterErrors. The others call the adapter
 * directly and answer result themselves, with null error details. Playback first obtains an OGG
 * path from convertOpusToOgg and then drives the single player field. Pause, resume and stop read
 * that same field later, so they only answer true after a successful playOpusFile. Absent
 * arguments get defaults, and unknown methods answer notImplemented.
 */
package com.bravotia.ring_sdk.scenes

import android.media.MediaPlayer
import android.util.Log
import com.bravotia.ring_sdk.adapter.RingSDKAdapter
import com.bravotia.ring_sdk.utils.FlutterError
import com.bravotia.ring_sdk.utils.SerialQueue
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * 录音/录音同步场景处理器
 *
 * 处理录音相关操作：
 * - fetchAudioFiles（同步录音文件）
 * - queryAudioStorageStatus（查询录音存储状态）
 * - getAudioFileList（获取录音文件列表）
 * - clearAudioCache（清除录音缓存）
 * - convertOpusToOgg（Opus 转 Ogg）
 *
 * 除 getAudioFileList、convertOpusToOgg 及播放控制外，操作均通过 SerialQueue 串行执行。
 *
 * fetchAudioFiles 与 decodeOpusToPcm 使用 30 秒超时，其余使用 10 秒超时。
 */
class AudioScene(private val adapter: RingSDKAdapter) {

    companion object {
        /**
         * Tag used by every log line of this handler, so its output can be filtered by this
         * string.
         */
        private const val TAG = "RingSDK.AudioScene"
    }

    /**
     * The one player shared by all playback methods. It stays set after playback ends on its own,
     * and is only replaced by the next playOpusFile or cleared by stopOpusPlayback or by a failed
     * play.
     */
    private var player: MediaPlayer? = null

    /**
     * 处理录音相关方法调用
     *
     * @param call MethodChannel 调用参数
     * @param result MethodChannel 回调
     */
    fun handle(call: MethodCall, result: MethodChannel.Result) {
        Log.d(TAG, "handle: method=${call.method}")
        when (call.method) {
            "fetchAudioFiles" -> {
                // An absent continueSync means false.
                val continueSync: Boolean = call.argument("continueSync") ?: false
                SerialQueue.shared.enqueue(30_000L, "fetchAudio", result = result) { respond ->
                    adapter.fetchAudioFiles(continueSync) { cb ->
                        cb.onSuccess { respond(it) }
                        cb.onFailure { respond(FlutterError("AUDIO_ERR", it.message)) }
                    }
                }
            }

            "queryAudioStorageStatus" -> {
                // An absent type defaults to 1.
                val type = call.argument<Int>("type") ?: 1
                SerialQueue.shared.enqueue(10_000L, "queryAudioStorage", result = result) { respond ->
                    adapter.queryAudioStorageStatus(type) { cb ->
                        cb.onSuccess { respond(it) }
                        cb.onFailure { respond(FlutterError("AUDIO_ERR", it.message)) }
                    }
                }
            }

            "getAudioFileList" -> {
                // Bypasses the queue and has no timeout argument, answering result straight from
                // the adapter callback.
                adapter.getAudioFileList { cb ->
                    cb.onSuccess { result.success(it) }
                    cb.onFailure { result.error("AUDIO_ERR", it.message, null) }
                }
            }

            "clearAudioCache" -> {
                SerialQueue.shared.enqueue(10_000L, "clearAudioCache", result = result) { respond ->
                    adapter.clearAudioCache { cb ->
                        cb.onSuccess { respond(it) }
                        cb.onFailure { respond(FlutterError("AUDIO_ERR", it.message)) }
                    }
                }
            }

            "convertOpusToOgg" -> {
                // A non-string argument becomes an empty path, which is passed on to the adapter
                // unchanged.
                val opusFilePath: String = call.arguments as? String ?: ""
                adapter.convertOpusToOgg(opusFilePath) { cb ->
                    cb.onSuccess { result.success(it) }
                    cb.onFailure { result.error("AUDIO_ERR", it.message, null) }
                }
            }

            "decodeOpusToPcm" -> {
                val opusFilePath: String = call.arguments as? String ?: ""
                SerialQueue.shared.enqueue(30_000L, "decodeOpusToPcm", result = result) { respond ->
                    adapter.decodeOpusToPcm(opusFilePath) { cb ->
                        cb.onSuccess { respond(it) }
                        cb.onFailure { respond(FlutterError("AUDIO_ERR", it.message)) }
                    }
                }
            }

            "playOpusFile" -> {
                // The recording is played as its OGG (converted or found by convertOpusToOgg);
                // no OGG answers false. A new play replaces the player of the previous one.
                val opusFilePath: String = call.arguments as? String ?: ""
                adapter.convertOpusToOgg(opusFilePath) { cb ->
                    cb.onSuccess { oggPath ->
                        if (oggPath == null) { result.success(false); return@onSuccess }
                        try {
                            // Releasing the previous player first keeps at most one MediaPlayer
                            // referenced. Without this step the old one would keep running with
                            // nothing left to stop it.
                            player?.release()
                            player = MediaPlayer()
                            // prepare is the synchronous form, so the file is loaded before start
                            // runs. Any exception from these three calls lands in the catch below.
                            player?.apply { setDataSource(oggPath); prepare(); start() }
                            result.success(true)
                        } catch (e: Exception) {
                            // Releasing and clearing the player on failure makes later pause,
                            // resume and stop calls answer false instead of touching a half-set-up
                            // player.
                            player?.release()
                            player = null
                            result.error("AUDIO_ERR", e.message, null)
                        }
                    }
                    cb.onFailure { result.error("AUDIO_ERR", it.message, null) }
                }
            }

            // Pause, resume and stop act on the player of the last playOpusFile and answer false
            // when there is none.
            "pauseOpusPlayback" -> {
                player?.pause()
                // Reports whether a player exists, not whether it is playing, so after playback
                // ends on its own this still answers true.
                result.success(player != null)
            }

            "resumeOpusPlayback" -> {
                player?.start()
                result.success(player != null)
            }

            "stopOpusPlayback" -> {
                // apply returns the player itself, so stopped is true only when there was a player
                // to stop and release.
                val stopped = player?.apply { stop(); release() } != null
                player = null
                result.success(stopped)
            }

            "setRecordParams" -> {
                // The keys bitrate, volume and light feed bitRate, micGain and processType, which
                // default to 64, 5 and 0 when absent.
                val bitRate = call.argument<Int>("bitrate") ?: 64
                val micGain = call.argument<Int>("volume") ?: 5
                val processType = call.argument<Int>("light") ?: 0
                SerialQueue.shared.enqueue(10_000L, "setRecordParams", result = result) { respond ->
                    adapter.setRecordParams(bitRate, micGain, processType) { cb ->
                        cb.onSuccess { respond(it) }
                        cb.onFailure { respond(FlutterError("AUDIO_ERR", it.message)) }
                    }
                }
            }

            "getRecordParams" -> {
                // Takes no arguments and only reads the current parameters back through the queue.
                SerialQueue.shared.enqueue(10_000L, "getRecordParams", result = result) { respond ->
                    adapter.getRecordParams { cb ->
                        cb.onSuccess { respond(it) }
                        cb.onFailure { respond(FlutterError("AUDIO_ERR", it.message)) }
                    }
                }
            }

            else -> result.notImplemented()
        }
    }
}
