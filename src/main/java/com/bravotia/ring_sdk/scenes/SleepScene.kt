/*
 * Answers the Flutter method fetchSleepData by turning year, month and day arguments into a
 * local-midnight epoch timestamp and passing it to the adapter inside a SerialQueue job. The
 * adapter's Result is mapped to respond, either with the success value or with a SLEEP_ERR
 * FlutterError.
 */
package com.bravotia.ring_sdk.scenes

import android.util.Log
import com.bravotia.ring_sdk.adapter.RingSDKAdapter
import com.bravotia.ring_sdk.utils.FlutterError
import com.bravotia.ring_sdk.utils.SerialQueue
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.Calendar

/**
 * Handles methods:
 *   fetchSleepData
 */
class SleepScene(private val adapter: RingSDKAdapter) {

    companion object {
        private const val TAG = "RingSDK.SleepScene"
    }

    fun handle(call: MethodCall, result: MethodChannel.Result) {
        Log.d(TAG, "handle: method=${call.method}")
        when (call.method) {
            "fetchSleepData" -> {
                // A missing or non-map argument payload is treated as empty, so each field falls
                // back to its default below.
                val args = (call.arguments as? Map<*, *>) ?: emptyMap<String, Any>()
                val year  = (args["year"]  as? Number)?.toInt() ?: 2026
                val month = (args["month"] as? Number)?.toInt() ?: 1
                val day   = (args["day"]   as? Number)?.toInt() ?: 1
                val ts = dateToTimestamp(year, month, day)
                SerialQueue.shared.enqueue(15_000L, "fetchSleepData", result = result) { respond ->
                    adapter.fetchSleepData(ts) { r ->
                        r.onSuccess { respond(it) }
                        r.onFailure { respond(FlutterError("SLEEP_ERR", it.message)) }
                    }
                }
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Calendar months are zero-based, so month 1 becomes Calendar month 0; time fields and
     * milliseconds are cleared to give midnight in the device's default time zone, returned as
     * epoch milliseconds.
     */
    private fun dateToTimestamp(year: Int, month: Int, day: Int): Long = Calendar.getInstance().apply {
        set(year, month - 1, day, 0, 0, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis
}
