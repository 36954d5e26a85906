/*
 * Bridges Flutter method-channel calls for emotion measurement to RingSDKAdapter, routing each
 * call through SerialQueue.shared with its own timeout in milliseconds and a label. Each queued
 * block calls the adapter and hands its outcome to the respond callback. A success passes through
 * unchanged, and a failure is wrapped in a FlutterError whose code names the operation. The queue
 * is handed the channel result, so this class never replies to the channel directly. The two
 * interval operations also pass onTimeout, which invalidates the PPI transport, and a dedicated
 * timeout code.
 */
package com.bravotia.ring_sdk.scenes

import android.util.Log
import com.bravotia.ring_sdk.adapter.RingSDKAdapter
import com.bravotia.ring_sdk.utils.FlutterError
import com.bravotia.ring_sdk.utils.PpiTransportUncertain
import com.bravotia.ring_sdk.utils.SerialQueue
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class EmotionScene(private val adapter: RingSDKAdapter) {

    companion object { private const val TAG = "RingSDK.EmotionScene" }

    fun handle(call: MethodCall, result: MethodChannel.Result) {
        Log.d(TAG, "handle: method=${call.method}")
        when (call.method) {
            "startEmotionMeasurement" -> {
                val args = call.arguments as? Map<String, Any?> ?: emptyMap()
                // The timeout grows with the requested duration. For example, the default 60 gives
                // 60 * 1000 + 90,000 = 150,000 ms, and 10 gives 100,000 ms.
                val minutes = (args["duration"] as? Number)?.toInt() ?: 60
                // The whole args map, not just the duration, is forwarded to the adapter.
                SerialQueue.shared.enqueue(minutes * 1000L + 90_000L, "startEmotion", result = result) { respond ->
                    adapter.startEmotionMeasurement(args) { outcome ->
                        outcome.onSuccess { respond(it) }
                        outcome.onFailure { respond(FlutterError("EMOTION_START_ERR", it.message)) }
                    }
                }
            }
            "stopEmotionMeasurement" -> {
                SerialQueue.shared.enqueue(30_000L, "stopEmotion", result = result) { respond ->
                    adapter.stopEmotionMeasurement { outcome ->
                        outcome.onSuccess { respond(it) }
                        outcome.onFailure { respond(FlutterError("EMOTION_STOP_ERR", it.message)) }
                    }
                }
            }
            "fetchEmotionHistory" -> {
                val args = call.arguments as? Map<String, Any?> ?: emptyMap()
                // Any missing or non-numeric date field falls back to the default shown, one field
                // at a time.
                val year = (args["year"] as? Number)?.toInt() ?: 2026
                val month = (args["month"] as? Number)?.toInt() ?: 1
                val day = (args["day"] as? Number)?.toInt() ?: 1
                SerialQueue.shared.enqueue(30_000L, "fetchEmotionHistory", result = result) { respond ->
                    adapter.fetchEmotionHistory(year, month, day) { outcome ->
                        outcome.onSuccess { respond(it) }
                        outcome.onFailure { respond(FlutterError("EMOTION_HISTORY_ERR", it.message)) }
                    }
                }
            }
            "analyzeEmotionFromPpi" -> {
                val args = call.arguments as? Map<String, Any?> ?: emptyMap()
                // Only the outer list type is cast here. The element maps are not checked, and a
                // missing list becomes empty.
                val rawData = args["rawData"] as? List<Map<String, Any?>> ?: emptyList()
                SerialQueue.shared.enqueue(30_000L, "analyzeEmotionFromPpi", result = result) { respond ->
                    adapter.analyzeEmotionFromPpi(rawData) { outcome ->
                        outcome.onSuccess { respond(it) }
                        outcome.onFailure { respond(FlutterError("EMOTION_ANALYZE_ERR", it.message)) }
                    }
                }
            }
            "getEmotionInterval" -> {
                // A timeout here both invalidates the PPI transport and reports
                // PPI_TRANSPORT_UNCERTAIN.
                SerialQueue.shared.enqueue(
                    15_000L, "getEmotionInterval", result = result,
                    onTimeout = { adapter.invalidatePpiTransport() },
                    timeoutCode = "PPI_TRANSPORT_UNCERTAIN"
                ) { respond ->
                    adapter.getEmotionInterval { outcome ->
                        outcome.onSuccess { respond(it) }
                        // A PpiTransportUncertain failure reuses the timeout's code, so Dart sees
                        // one code whether the queue timed out or the adapter reported
                        // uncertainty. Other failures report EMOTION_INTERVAL_ERR.
                        outcome.onFailure { respond(FlutterError(if (it is PpiTransportUncertain) "PPI_TRANSPORT_UNCERTAIN" else "EMOTION_INTERVAL_ERR", it.message)) }
                    }
                }
            }
            "queryEmotionMeasureStatus" -> {
                // The label passed to the queue is shorter than the method name.
                SerialQueue.shared.enqueue(15_000L, "queryEmotionStatus", result = result) { respond ->
                    adapter.queryEmotionMeasureStatus { outcome ->
                        outcome.onSuccess { respond(it) }
                        outcome.onFailure { respond(FlutterError("EMOTION_STATUS_ERR", it.message)) }
                    }
                }
            }
            "checkEmotionAuthority" -> {
                SerialQueue.shared.enqueue(15_000L, "checkEmotionAuthority", result = result) { respond ->
                    adapter.checkEmotionAuthority { outcome ->
                        outcome.onSuccess { respond(it) }
                        outcome.onFailure { respond(FlutterError("EMOTION_AUTHORITY_ERR", it.message)) }
                    }
                }
            }
            "setEmotionInterval" -> {
                val args = call.arguments as? Map<String, Any?> ?: emptyMap()
                // A missing or non-numeric "minutes" falls back to 10.
                val minutes = (args["minutes"] as? Number)?.toInt() ?: 10
                // This uses the same timeout handling as getEmotionInterval, because a stalled
                // write leaves the PPI transport state uncertain in the same way.
                SerialQueue.shared.enqueue(
                    15_000L, "setEmotionInterval", result = result,
                    onTimeout = { adapter.invalidatePpiTransport() },
                    timeoutCode = "PPI_TRANSPORT_UNCERTAIN"
                ) { respond ->
                    adapter.setEmotionInterval(minutes) { outcome ->
                        outcome.onSuccess { respond(it) }
                        // PpiTransportUncertain maps to the shared uncertainty code, and any other
                        // failure maps to EMOTION_SET_INTERVAL_ERR.
                        outcome.onFailure { respond(FlutterError(if (it is PpiTransportUncertain) "PPI_TRANSPORT_UNCERTAIN" else "EMOTION_SET_INTERVAL_ERR", it.message)) }
                    }
                }
            }
            else -> result.notImplemented()
        }
    }
}
