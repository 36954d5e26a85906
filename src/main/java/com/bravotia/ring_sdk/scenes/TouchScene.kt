/*
 * Routes Flutter method-channel calls for touch settings to a RingSDKAdapter, pairing each getter
 * with a setter that reads one value from the call's arguments. Each paired request is enqueued on
 * the shared SerialQueue with the value 10_000L and its method name as a label. The adapter's
 * outcome is passed back through the queue's respond callback rather than straight to the result,
 * and every failure becomes a FlutterError with code TOUCH_ERR.
 */
package com.bravotia.ring_sdk.scenes

import android.util.Log
import com.bravotia.ring_sdk.adapter.RingSDKAdapter
import com.bravotia.ring_sdk.utils.FlutterError
import com.bravotia.ring_sdk.utils.SerialQueue
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Holds no state besides the adapter, so one instance can serve every call on its channel.
 */
class TouchScene(private val adapter: RingSDKAdapter) {
    companion object {
        private const val TAG = "RingSDK.TouchScene"
    }

    /**
     * Only isAssistiveTouchRunning answers at once, always with true; unknown method names get
     * notImplemented.
     */
    fun handle(call: MethodCall, result: MethodChannel.Result) {
        Log.d(TAG, "handle: method=${call.method}")
        when (call.method) {
            "getTouchState" ->
                SerialQueue.shared.enqueue(10_000L, "getTouchState", result = result) {
                    // The adapter's outcome object forwards a success value unchanged to respond,
                    // while a failure sends respond a FlutterError carrying only the exception's
                    // message.
                    respond -> adapter.getTouchState { it.onSuccess(respond); it.onFailure { e -> respond(FlutterError("TOUCH_ERR", e.message)) } }
                }
            "setTouchState" -> { @Suppress("UNCHECKED_CAST") val m = call.arguments as? Map<String, Any> ?: emptyMap()
                // If the arguments are not a map, the adapter receives an empty map rather than
                // the call failing.
                SerialQueue.shared.enqueue(10_000L, "setTouchState", result = result) {
                    respond -> adapter.setTouchState(m) { it.onSuccess(respond); it.onFailure { e -> respond(FlutterError("TOUCH_ERR", e.message)) } }
                }
            }
            "getTouchWorkingState" ->
                SerialQueue.shared.enqueue(10_000L, "getTouchWorkingState", result = result) {
                    respond -> adapter.getTouchWorkingState { it.onSuccess(respond); it.onFailure { e -> respond(FlutterError("TOUCH_ERR", e.message)) } }
                }
            "setTouchWorkingState" -> { val s = (call.arguments as? Map<*, *>)?.get("state") as? String ?: "awake"
                SerialQueue.shared.enqueue(10_000L, "setTouchWorkingState", result = result) {
                    respond -> adapter.setTouchWorkingState(s) { it.onSuccess(respond); it.onFailure { e -> respond(FlutterError("TOUCH_ERR", e.message)) } }
                }
            }
            "getTouchSensitivity" ->
                SerialQueue.shared.enqueue(10_000L, "getTouchSensitivity", result = result) {
                    respond -> adapter.getTouchSensitivity { it.onSuccess(respond); it.onFailure { e -> respond(FlutterError("TOUCH_ERR", e.message)) } }
                }
            "setTouchSensitivity" -> { val m = (call.arguments as? Map<*, *>)?.get("mode") as? String ?: "fast"
                SerialQueue.shared.enqueue(10_000L, "setTouchSensitivity", result = result) {
                    respond -> adapter.setTouchSensitivity(m) { it.onSuccess(respond); it.onFailure { e -> respond(FlutterError("TOUCH_ERR", e.message)) } }
                }
            }
            "getTouchEventReporting" ->
                SerialQueue.shared.enqueue(10_000L, "getTouchEventReporting", result = result) {
                    respond -> adapter.getTouchEventReporting { it.onSuccess(respond); it.onFailure { e -> respond(FlutterError("TOUCH_ERR", e.message)) } }
                }
            "setTouchEventReporting" -> { val e = (call.arguments as? Map<*, *>)?.get("enabled") as? Boolean ?: false
                SerialQueue.shared.enqueue(10_000L, "setTouchEventReporting", result = result) {
                    // The failure lambda names its exception er because e already holds the
                    // Boolean argument in this scope.
                    respond -> adapter.setTouchEventReporting(e) { it.onSuccess(respond); it.onFailure { er -> respond(FlutterError("TOUCH_ERR", er.message)) } }
                }
            }
            "getTouchSleepStatus" ->
                SerialQueue.shared.enqueue(10_000L, "getTouchSleepStatus", result = result) {
                    respond -> adapter.getTouchSleepStatus { it.onSuccess(respond); it.onFailure { e -> respond(FlutterError("TOUCH_ERR", e.message)) } }
                }
            "setTouchSleepStatus" -> { val e = (call.arguments as? Map<*, *>)?.get("enabled") as? Boolean ?: false
                SerialQueue.shared.enqueue(10_000L, "setTouchSleepStatus", result = result) {
                    respond -> adapter.setTouchSleepStatus(e) { it.onSuccess(respond); it.onFailure { er -> respond(FlutterError("TOUCH_ERR", er.message)) } }
                }
            }
            "isAssistiveTouchRunning" -> result.success(true)
            else -> result.notImplemented()
        }
    }
}
