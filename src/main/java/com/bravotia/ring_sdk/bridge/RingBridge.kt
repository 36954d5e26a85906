/*
 * Routes each Flutter MethodChannel call on the native side to one of twelve scene objects that
 * all share a single RingSDKAdapter, except for one command that the adapter answers directly.
 * onMethodCall first builds a per-call NativeCallDiagnostics from an optional argument entry,
 * removes that entry, and wraps the channel result so every completion is labelled before it
 * reaches Flutter. dispatch then rejects most commands while the adapter reports that PPI recovery
 * is required, and otherwise chooses a handler by method name. Names that match no branch are
 * answered with notImplemented.
 */
package com.bravotia.ring_sdk.bridge

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.bravotia.ring_sdk.adapter.RingSDKAdapter
import com.bravotia.ring_sdk.scenes.AlarmScene
import com.bravotia.ring_sdk.scenes.AudioScene
import com.bravotia.ring_sdk.scenes.ConnectionScene
import com.bravotia.ring_sdk.scenes.EmotionScene
import com.bravotia.ring_sdk.scenes.HealthDataScene
import com.bravotia.ring_sdk.scenes.NotificationScene
import com.bravotia.ring_sdk.scenes.OtaScene
import com.bravotia.ring_sdk.scenes.SettingsScene
import com.bravotia.ring_sdk.scenes.SleepScene
import com.bravotia.ring_sdk.scenes.SportScene
import com.bravotia.ring_sdk.scenes.TouchScene
import com.bravotia.ring_sdk.scenes.VibrationScene
import com.bravotia.ring_sdk.utils.NativeCallDiagnostics
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * 桥接层 — 将 Flutter MethodChannel 调用路由到对应的业务场景。
 */
class RingBridge(
    private val adapter: RingSDKAdapter,
) {
    companion object {
        private const val TAG = "RingSDK.Bridge"
    }

    /**
     * The scenes are created once with the bridge and live as long as it does, so any state they
     * keep persists across calls; each one receives the same adapter instance.
     */
    private val connectionScene = ConnectionScene(adapter)
    private val settingsScene = SettingsScene(adapter)
    private val healthDataScene = HealthDataScene(adapter)
    private val sleepScene = SleepScene(adapter)
    private val sportScene = SportScene(adapter)
    private val alarmScene = AlarmScene(adapter)
    private val vibrationScene = VibrationScene(adapter)
    private val touchScene = TouchScene(adapter)
    private val notificationScene = NotificationScene(adapter)
    private val otaScene = OtaScene(adapter)
    private val audioScene = AudioScene(adapter)
    private val emotionScene = EmotionScene(adapter)

    /**
     * Entry point for every channel call; the outcome reaches Flutter only through wrappedResult,
     * so scenes never receive original directly.
     */
    fun onMethodCall(incoming: MethodCall, original: MethodChannel.Result) {
        // Map arguments may carry an optional "_ring_diagnostic" entry that
        // is handed to the per-call diagnostics object.
        val rawArgs = incoming.arguments
        // Non-map arguments such as null, lists or primitives give null here, so the diagnostics
        // object receives null and the call is passed on unmodified.
        val argsMap = rawArgs as? Map<*, *>
        val diagnostics = NativeCallDiagnostics(argsMap?.get("_ring_diagnostic"), incoming.method) { line ->
            // Mirror diagnostic lines to the host app's log stream on the main thread.
            Handler(Looper.getMainLooper()).post { adapter.onLogMessage?.invoke("D", line) }
        }

        // Strip the diagnostic entry so every scene only sees the
        // business payload. Calls without it are passed on unchanged.
        val call = if (argsMap != null && argsMap.containsKey("_ring_diagnostic")) {
            // filterKeys returns a new map and leaves the incoming arguments untouched; for
            // example {"id": 3, "_ring_diagnostic": x} becomes {"id": 3} under the same method
            // name.
            MethodCall(incoming.method, argsMap.filterKeys { it != "_ring_diagnostic" })
        } else {
            incoming
        }

        // Wrap `original` so every completion is reported to the
        // diagnostics with an outcome label before being forwarded.
        val wrappedResult = object : MethodChannel.Result {
            override fun success(result: Any?) {
                // Only a null result counts as "empty"; an empty list or an empty string is still
                // labelled "returned".
                val tier = when {
                    result == null -> "empty"
                    else -> "returned"
                }
                // Forwarding to Flutter is handed to finish as a block together with the outcome
                // label, as in the other two completion paths.
                diagnostics.finish(tier) { original.success(result) }
            }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                diagnostics.finish("error") {
                    original.error(errorCode, errorMessage, errorDetails)
                }
            }
            // Reached both for unknown method names through the else branch of dispatch and for
            // any scene that reports notImplemented itself.
            override fun notImplemented() {
                diagnostics.finish("unsupported") {
                    original.notImplemented()
                }
            }
        }

        // begin runs before dispatch, so it comes before any finish call triggered by a scene that
        // completes the result synchronously.
        diagnostics.begin()
        try {
            // dispatch runs inside withScope with this call's diagnostics object.
            NativeCallDiagnostics.withScope(diagnostics) {
                dispatch(call, wrappedResult)
            }
        } catch (error: Exception) {
            // Only exceptions thrown synchronously out of dispatch land here. The block given to
            // finish rethrows the same exception instead of answering original, so the failure
            // carries the "error" label. Results that a scene delivers later go through
            // wrappedResult instead.
            diagnostics.finish("error") { throw error }
        }
    }

    /**
     * Picks a handler by exact method name; every scene receives the cleaned call and the wrapped
     * result and is responsible for completing it.
     */
    private fun dispatch(call: MethodCall, result: MethodChannel.Result) {
        val method = call.method
        Log.d(TAG, "← Flutter: $method")

        // PPI safety: while the PPI transport is uncertain, only the
        // commands in this list are let through; everything else is
        // rejected until the device has been reconnected.
        val ppiAllowlist = setOf("getConnectionState", "disconnect", "unbind", "stopScan", "getSDKLogFiles")
        // For example, with requiresPpiRecovery true, "startSport" is answered with
        // PPI_TRANSPORT_UNCERTAIN, while "disconnect" continues to connectionScene and
        // "getSDKLogFiles" continues to the adapter.
        if (adapter.requiresPpiRecovery && method !in ppiAllowlist) {
            result.error(
                "PPI_TRANSPORT_UNCERTAIN",
                "Reconnect required before further commands",
                null,
            )
            // Returning here keeps the rejected call from also reaching a scene, which would
            // complete the same result a second time.
            return
        }

        // ── 路由到对应场景 ──
        when (method) {
            // 连接
            "getSDKLogFiles" -> {
                // Answered directly and synchronously from the adapter; no scene is involved.
                result.success(adapter.getSDKLogFiles())
            }
            "initialize", "startScan", "stopScan", "pairDevice",
            "connect", "disconnect", "unbind", "getConnectionState",
            "clearGhostBond",
            "readConnectedRssi" -> connectionScene.handle(call, result)

            // 运动
            "startSport", "pauseSport", "resumeSport", "stopSport",
            "syncSportData", "queryOngoingSport", "queryOngoingSportFast",
            "stopAndGetRecordSport", "abandonSport",
                -> sportScene.handle(call, result)

            // 睡眠
            "fetchSleepData" -> sleepScene.handle(call, result)

            // 健康数据
            "startMeasure", "stopMeasure", "fetchHealthData",
            "sendStopMeasureCommand", "calculateHealthScore",
                -> healthDataScene.handle(call, result)

            // 设备设置
            "getBattery", "getDeviceInfo",
            "getUserPrefs", "setUserPrefs", "getFeatures",
            "executeOperation", "setMeasureInterval",
            "getMeasureInterval", "queryRealData", "setDeviceName",
                -> settingsScene.handle(call, result)

            // 闹钟
            "getAlarms", "setAlarm", "deleteAlarm",
            "enableAlarm" -> alarmScene.handle(call, result)

            // 震动 & 健康提醒
            "testVibration", "getHealthWarnings", "setHealthWarning",
            "getVibrationSwitches", "setVibrationSwitches",
            "getVibrationConfig", "setVibrationConfig",
            "getNotificationRecords" -> vibrationScene.handle(call, result)

            // 触摸设置
            "getTouchSleepStatus", "setTouchSleepStatus",
            "getTouchSensitivity", "setTouchSensitivity",
            "getTouchWorkingState", "setTouchWorkingState",
            "getTouchEventReporting", "setTouchEventReporting",
            "getTouchState", "setTouchState",
            "isAssistiveTouchRunning",
                -> touchScene.handle(call, result)

            // 消息 & 震动日志
            "getNotificationApps", "setNotificationApps",
            "getSupportedApps", "setSOSState", "getSOSState",
            "getVibrationLog", "clearVibrationLog",
            "isNotificationListenerEnabled", "openNotificationListenerSettings",
            "isServiceConnected" -> notificationScene.handle(call, result)

            // OTA
            "checkOtaUpdate", "startOtaUpdate" -> otaScene.handle(call, result)

            // 录音 & Opus 播放
            "queryAudioStorageStatus", "getRecordParams", "setRecordParams",
            "getAudioFileList", "fetchAudioFiles",
            "playOpusFile", "pauseOpusPlayback",
            "resumeOpusPlayback", "stopOpusPlayback",
            "convertOpusToOgg",
            "decodeOpusToPcm",
            "clearAudioCache",
                -> audioScene.handle(call, result)

            // 情绪
            "analyzeEmotionFromPpi",
                -> emotionScene.handle(call, result)

            "startEmotionMeasurement", "queryEmotionMeasureStatus",
            "stopEmotionMeasurement",
            "getEmotionInterval", "setEmotionInterval",
            "checkEmotionAuthority", "fetchEmotionHistory",
                -> emotionScene.handle(call, result)

            // 未实现
            else -> result.notImplemented()
        }
    }
}
