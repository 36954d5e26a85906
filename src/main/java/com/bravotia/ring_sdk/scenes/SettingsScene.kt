/*
 * Routes the settings methods of a Flutter method channel to RingSDKAdapter. getDeviceInfo is
 * answered directly on the calling thread. Every other known method is queued on
 * SerialQueue.shared with a number and its name, and the block given to enqueue receives a respond
 * function, which it calls with the adapter's value or with a FlutterError. Arguments are read and
 * given defaults before queuing, and unknown methods or operation types are rejected without
 * touching the queue.
 */
package com.bravotia.ring_sdk.scenes

import android.util.Log
import com.bravotia.ring_sdk.adapter.RingSDKAdapter
import com.bravotia.ring_sdk.utils.FlutterError
import com.bravotia.ring_sdk.utils.SerialQueue
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Settings scene — handles the settings methods from Flutter.
 */
class SettingsScene(private val adapter: RingSDKAdapter) {

    companion object {
        private const val TAG = "RingSDK.SettingsScene"
    }

    fun handle(call: MethodCall, result: MethodChannel.Result) {
        Log.d(TAG, "handle: method=${call.method}")
        when (call.method) {
            "getDeviceInfo" -> {
                try {
                    // A null from the adapter and a thrown exception both end in SETTINGS_ERR,
                    // each with its own message.
                    val cmd = adapter.getDeviceInfo()
                    if (cmd != null) {
                        result.success(cmd)
                    } else {
                        result.error("SETTINGS_ERR", "Could not get device info (not connected?)", null)
                    }
                } catch (e: Exception) {
                    result.error("SETTINGS_ERR", e.message, null)
                }
            }
            "getBattery" -> {
                // getBattery and queryRealData pass 15000 to enqueue, the other settings 10000 and
                // executeOperation 30000. A failed Result is turned into a FlutterError that
                // carries its message.
                SerialQueue.shared.enqueue(15000, "getBattery", result = result) { respond ->
                    adapter.getBattery { r -> r.onSuccess { respond(it) }.onFailure { respond(FlutterError("SETTINGS_ERR", it.message)) } }
                }
            }
            "queryRealData" -> {
                SerialQueue.shared.enqueue(15000, "queryRealData", result = result) { respond ->
                    adapter.queryRealData { r -> r.onSuccess { respond(it) }.onFailure { respond(FlutterError("SETTINGS_ERR", it.message)) } }
                }
            }
            "setDeviceName" -> {
                @Suppress("UNCHECKED_CAST")
                val args = call.arguments as? Map<String, Any?>
                // A missing or non-String name is sent to the adapter as an empty string rather
                // than rejected.
                val name = (args?.get("name") as? String) ?: ""
                SerialQueue.shared.enqueue(10000, "setDeviceName", result = result) { respond ->
                    adapter.setDeviceName(name) { r -> r.onSuccess { respond(it) }.onFailure { respond(FlutterError("SETTINGS_ERR", it.message)) } }
                }
            }
            "getFeatures" -> {
                // getFeatures has no failure branch, so whatever map the adapter gives back is
                // passed to respond unchanged.
                SerialQueue.shared.enqueue(10000, "getFeatures", result = result) { respond ->
                    adapter.getFeatures { map -> respond(map) }
                }
            }
            "setUserPrefs" -> {
                @Suppress("UNCHECKED_CAST")
                val prefs = (call.arguments as? Map<String, Any?>) ?: emptyMap()
                SerialQueue.shared.enqueue(10000, "setUserPrefs", result = result) { respond ->
                    adapter.setUserPrefs(prefs) { r -> r.onSuccess { respond(it) }.onFailure { respond(FlutterError("SETTINGS_ERR", it.message)) } }
                }
            }
            "getUserPrefs" -> {
                SerialQueue.shared.enqueue(10000, "getUserPrefs", result = result) { respond ->
                    adapter.getUserPrefs { r -> r.onSuccess { respond(it) }.onFailure { respond(FlutterError("SETTINGS_ERR", it.message)) } }
                }
            }
            "getMeasureInterval" -> {
                SerialQueue.shared.enqueue(10000, "getMeasureInterval", result = result) { respond ->
                    adapter.getMeasureInterval { r -> r.onSuccess { respond(it) }.onFailure { respond(FlutterError("SETTINGS_ERR", it.message)) } }
                }
            }
            "setMeasureInterval" -> {
                @Suppress("UNCHECKED_CAST")
                val body = call.arguments as? Map<String, Any?>
                // Accepts any Number and truncates it, so 15.7 becomes 15. A missing or
                // non-numeric value falls back to 10.
                val intervalMinutes = (body?.get("minutes") as? Number)?.toInt() ?: 10
                SerialQueue.shared.enqueue(10000, "setMeasureInterval", result = result) { respond ->
                    adapter.setMeasureInterval(intervalMinutes) { r -> r.onSuccess { respond(it) }.onFailure { respond(FlutterError("SETTINGS_ERR", it.message)) } }
                }
            }
            "executeOperation" -> {
                val type = call.argument<String>("type") ?: ""
                // Operation names map to the codes 1, 2 and 4. Any other string, including a
                // missing type read as empty, is answered with SETTINGS_ERR and returns before
                // anything is queued.
                val opType = when(type) {
                    "reset" -> 1
                    "unbind" -> 2
                    "restart" -> 4
                    else -> {
                        result.error("SETTINGS_ERR", "Unknown operation type: $type", null)
                        return
                    }
                }
                // The adapter's ok value is sent back unchanged, and this operation has no
                // FlutterError path here.
                SerialQueue.shared.enqueue(30000, "executeOperation", result = result) { respond ->
                    adapter.executeOperation(opType) { ok -> respond(ok) }
                }
            }
            else -> result.notImplemented()
        }
    }
}
