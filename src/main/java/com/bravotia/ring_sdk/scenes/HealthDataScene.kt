/*
 * Routes Flutter method-channel calls about health measurements to the ring adapter. Most branches
 * enqueue a job on the shared serial queue with a timeout and a label, and the job's respond
 * callback turns the adapter's Result into either the success value or a FlutterError. stopMeasure
 * is enqueued with first set to true, then cancels startMeasure jobs carrying the same type label.
 * sendStopMeasureCommand bypasses the queue and answers at once, and unknown method names get
 * notImplemented.
 */
package com.bravotia.ring_sdk.scenes

import android.util.Log
import com.bravotia.ring_sdk.adapter.RingSDKAdapter
import com.bravotia.ring_sdk.utils.FlutterError
import com.bravotia.ring_sdk.utils.SerialQueue
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.Calendar

class HealthDataScene(private val adapter: RingSDKAdapter) {

    fun handle(call: MethodCall, result: MethodChannel.Result) {
        Log.d(TAG, "handle: method=${call.method}")
        when (call.method) {
            "stopMeasure" -> {
                val args = call.arguments as? Map<String, Any> ?: emptyMap()
                val type = args["type"] as? Number
                // A missing or non-numeric type falls back to metric type 1, and toInt truncates
                // fractions, so 2.7 becomes 2.
                val metricType = type?.toInt() ?: 1
                SerialQueue.shared.enqueue(
                    timeoutMs = 12000L,
                    label     = "stopMeasure",
                    first     = true,
                    result    = result
                ) { respond ->
                    adapter.stopMeasure(metricType) { stopResult ->
                        stopResult.getOrNull()?.let { ok ->
                            respond(if (ok) true else FlutterError("STOP_MEASURE_ERR", "Ring did not acknowledge stop"))
                        }
                        // A Result holds either a value or an exception, so only one of these two
                        // branches calls respond; an unacknowledged stop (false) is reported as an
                        // error rather than returned.
                        stopResult.exceptionOrNull()?.let { ex ->
                            respond(FlutterError("STOP_MEASURE_ERR", ex.message))
                        }
                    }
                }
                // Cancel any in-flight startMeasure for the same metric type.
                SerialQueue.shared.cancelAllByLabel(
                    code = "CANCELLED",
                    message = "Cancelled by stopMeasure",
                    label = "startMeasure:$metricType:"
                )
            }
            "fetchHealthData" -> {
                val args = call.arguments as? Map<String, Any> ?: emptyMap()
                // Missing date parts default to 1 January 2026, and nothing here range-checks
                // them.
                val year  = (args["year"]  as? Number)?.toInt() ?: 2026
                val month = (args["month"] as? Number)?.toInt() ?: 1
                val day   = (args["day"]   as? Number)?.toInt() ?: 1
                // The date is converted before enqueueing, so the adapter receives a single
                // epoch-millisecond value for local midnight.
                val timestamp = dateToTimestamp(year, month, day)
                SerialQueue.shared.enqueue(
                    timeoutMs = 30_000L,
                    label     = "fetchHealthData",
                    first     = false,
                    result    = result
                ) { respond ->
                    adapter.fetchHealthData(timestamp) { fetchResult ->
                        fetchResult.getOrNull()?.let { respond(it) }
                        fetchResult.exceptionOrNull()?.let { ex ->
                            respond(FlutterError("HEALTH_ERR", ex.message))
                        }
                    }
                }
            }
            "startMeasure" -> {
                val args = call.arguments as? Map<String, Any> ?: emptyMap()
                val type = (args["type"] as? Number)?.toInt() ?: 1
                // The label ends with the type and a colon, for example "startMeasure:3:", which
                // is exactly the label stopMeasure cancels for type 3; changing either format
                // breaks that pairing.
                SerialQueue.shared.enqueue(
                    timeoutMs = 60_000L,
                    label     = "startMeasure:$type:",
                    first     = false,
                    result    = result
                ) { respond ->
                    adapter.startMeasure(type) { measureResult ->
                        measureResult.getOrNull()?.let { respond(it) }
                        measureResult.exceptionOrNull()?.let { ex ->
                            respond(FlutterError("MEASURE_ERR", ex.message))
                        }
                    }
                }
            }
            "calculateHealthScore" -> {
                // The whole argument map goes to the adapter unchanged, and non-map arguments
                // become an empty map.
                val params = call.arguments as? Map<String, Any> ?: emptyMap()
                SerialQueue.shared.enqueue(
                    timeoutMs = 30_000L,
                    label     = "calculateHealthScore",
                    first     = false,
                    result    = result
                ) { respond ->
                    adapter.calculateHealthScore(params) { healthScoreResult ->
                        healthScoreResult.getOrNull()?.let { respond(it) }
                        healthScoreResult.exceptionOrNull()?.let { ex ->
                            respond(FlutterError("HEALTH_SCORE_ERR", ex.message))
                        }
                    }
                }
            }
            "sendStopMeasureCommand" -> {
                // Runs immediately, not through the queue.
                val args = call.arguments as? Map<String, Any> ?: emptyMap()
                val type = (args["type"] as? Number)?.toInt() ?: 1
                // Because this skips the queue, it can run while queued jobs are still waiting,
                // and it reports true without any acknowledgement from the ring.
                adapter.sendStopMeasureCommand(type)
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    private fun dateToTimestamp(year: Int, month: Int, day: Int): Long {
        val cal = java.util.Calendar.getInstance()
        // Calendar months are zero-based, hence month - 1: year 2026, month 3, day 5 gives 5 March
        // 00:00:00 in the device's default time zone, and the lenient default rolls month 13 into
        // the next year.
        cal.set(year, month - 1, day, 0, 0, 0)
        // The six-field set leaves the milliseconds from the current time, so clearing them makes
        // the result land exactly on midnight.
        cal.set(java.util.Calendar.MILLISECOND, 0)
        return cal.timeInMillis
    }
    companion object {
        private const val TAG = "RingSDK.HealthScene"
    }
}
