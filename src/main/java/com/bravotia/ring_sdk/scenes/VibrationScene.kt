/*
 * Routes Flutter method-channel calls about ring vibration switches, vibration tests, health
 * warnings, notification records and vibration configuration to the adapter. Each handler reads
 * its arguments from the call, using an empty map when the arguments are absent or not a map. It
 * then enqueues one job on SerialQueue.shared with a timeout of 10000L, a label equal to the
 * method name, and the channel result. Inside that job the adapter's callback result is passed to
 * respond: a success value unchanged, or a failure wrapped as FlutterError with code VIBRATION_ERR
 * and the exception's message.
 */
package com.bravotia.ring_sdk.scenes

import android.util.Log

import com.bravotia.ring_sdk.adapter.RingSDKAdapter
import com.bravotia.ring_sdk.utils.FlutterError
import com.bravotia.ring_sdk.utils.SerialQueue

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Vibration and health-warning scene.
 *
 * Covers getVibrationSwitches / setVibrationSwitches / testVibration,
 * getHealthWarnings / setHealthWarning, getNotificationRecords,
 * getVibrationConfig / setVibrationConfig.
 */
class VibrationScene(private val adapter: RingSDKAdapter) {

    companion object {
        private const val TAG = "RingSDK.VibrationScene"
    }

    /**
     * Method names not matched below get result.notImplemented(), which the Dart side sees as a
     * MissingPluginException.
     */
    fun handle(call: MethodCall, result: MethodChannel.Result) {
        Log.d(TAG, "handle: method=${call.method}")
        when (call.method) {
            "getVibrationSwitches" -> getVibrationSwitches(result)
            "setVibrationSwitches" -> setVibrationSwitches(call, result)
            "testVibration" -> testVibration(call, result)

            "getHealthWarnings" -> getHealthWarnings(call, result)
            "setHealthWarning" -> setHealthWarning(call, result)
            "getNotificationRecords" -> getNotificationRecords(result)

            "getVibrationConfig" -> getVibrationConfig(call, result)
            "setVibrationConfig" -> setVibrationConfig(call, result)

            else -> result.notImplemented()
        }
    }

    // -------------------------------------------------------------------------
    // Vibration Switches
    // -------------------------------------------------------------------------

    private fun getVibrationSwitches(result: MethodChannel.Result) {
        SerialQueue.shared.enqueue(
            10000L, label = "getVibrationSwitches", result = result
        ) { respond ->
            adapter.getVibrationSwitches { r ->
                r.onSuccess { respond(it) }
                // Kotlin's Result runs exactly one of onSuccess or onFailure, so respond is called
                // once per adapter reply.
                r.onFailure { respond(FlutterError("VIBRATION_ERR", it.message)) }
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun setVibrationSwitches(call: MethodCall, result: MethodChannel.Result) {
        // The cast is unchecked, so a map with non-String keys still passes here and is only
        // noticed if a lookup fails.
        val args = call.arguments as? Map<String, Any> ?: emptyMap()
        // A missing or non-list "switches" value becomes an empty list, which is still sent to the
        // adapter. The unchecked cast does not verify that the elements are maps.
        val switches = (args["switches"] as? List<Map<String, Any?>>) ?: emptyList()
        SerialQueue.shared.enqueue(
            10000L, label = "setVibrationSwitches", result = result
        ) { respond ->
            adapter.setVibrationSwitches(switches) { r ->
                r.onSuccess { respond(it) }
                r.onFailure { respond(FlutterError("VIBRATION_ERR", it.message)) }
            }
        }
    }

    private fun testVibration(call: MethodCall, result: MethodChannel.Result) {
        val args = call.arguments as? Map<String, Any> ?: emptyMap()
        // Accepting any Number covers Int, Long and Double coming from Dart. toInt truncates, so
        // 2.7 becomes 2, and an absent or non-numeric "type" becomes 1.
        val type = (args["type"] as? Number)?.toInt() ?: 1
        SerialQueue.shared.enqueue(
            10000L, label = "testVibration", result = result
        ) { respond ->
            adapter.testVibration(type) { r ->
                r.onSuccess { respond(it) }
                r.onFailure { respond(FlutterError("VIBRATION_ERR", it.message)) }
            }
        }
    }

    // -------------------------------------------------------------------------
    // Health Warnings
    // -------------------------------------------------------------------------

    private fun getHealthWarnings(call: MethodCall, result: MethodChannel.Result) {
        val args = call.arguments as? Map<String, Any> ?: emptyMap()
        val warningType = (args["type"] as? Number)?.toInt()
        // An explicit boolean "all" takes priority; otherwise all is true exactly when no type was
        // given. For example, {} gives type null and all true, {"type":3} gives 3 and false, and
        // {"type":3,"all":true} gives 3 and true.
        val getAll = (args["all"] as? Boolean) ?: (warningType == null)

        SerialQueue.shared.enqueue(
            10000L, label = "getHealthWarnings", result = result
        ) { respond ->
            adapter.getHealthWarnings(warningType, getAll) { r ->
                r.onSuccess { respond(it) }
                r.onFailure { respond(FlutterError("VIBRATION_ERR", it.message)) }
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun setHealthWarning(call: MethodCall, result: MethodChannel.Result) {
        // The whole argument map is handed to the adapter unchanged, so any field parsing or
        // validation happens there.
        val args = call.arguments as? Map<String, Any> ?: emptyMap()
        SerialQueue.shared.enqueue(
            10000L, label = "setHealthWarning", result = result
        ) { respond ->
            adapter.setHealthWarning(args) { r ->
                r.onSuccess { respond(it) }
                r.onFailure { respond(FlutterError("VIBRATION_ERR", it.message)) }
            }
        }
    }

    /**
     * No arguments are read for this call, so anything Flutter sends is ignored.
     */
    private fun getNotificationRecords(result: MethodChannel.Result) {
        SerialQueue.shared.enqueue(
            10000L, label = "getNotificationRecords", result = result
        ) { respond ->
            adapter.getNotificationRecords { r ->
                r.onSuccess { respond(it) }
                r.onFailure { respond(FlutterError("VIBRATION_ERR", it.message)) }
            }
        }
    }

    // -------------------------------------------------------------------------
    // Vibration Config
    // -------------------------------------------------------------------------

    private fun getVibrationConfig(call: MethodCall, result: MethodChannel.Result) {
        val args = call.arguments as? Map<String, Any> ?: emptyMap()
        // An absent or non-numeric "index" defaults to 0, and a fractional value is truncated by
        // toInt.
        val index = (args["index"] as? Number)?.toInt() ?: 0
        SerialQueue.shared.enqueue(
            10000L, label = "getVibrationConfig", result = result
        ) { respond ->
            adapter.getVibrationConfig(index) { r ->
                r.onSuccess { respond(it) }
                r.onFailure { respond(FlutterError("VIBRATION_ERR", it.message)) }
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun setVibrationConfig(call: MethodCall, result: MethodChannel.Result) {
        // As with setHealthWarning, the raw map goes straight to the adapter. An empty map is
        // still enqueued rather than rejected here.
        val args = call.arguments as? Map<String, Any> ?: emptyMap()
        SerialQueue.shared.enqueue(
            10000L, label = "setVibrationConfig", result = result
        ) { respond ->
            adapter.setVibrationConfig(args) { r ->
                r.onSuccess { respond(it) }
                r.onFailure { respond(FlutterError("VIBRATION_ERR", it.message)) }
            }
        }
    }
}
