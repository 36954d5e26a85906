/*
 * Routes the sport-session Flutter methods to the matching RingSDKAdapter call, each wrapped in a
 * SerialQueue job that answers the channel Result through respond. Every branch has the same
 * shape: success values go back unchanged, and failures become a FlutterError whose code depends
 * on the exception type. SessionSupersededException maps to SESSION_SUPERSEDED in every branch,
 * VendorRequestPendingException maps to COMMAND_BUSY only for the two query methods, and anything
 * else is SPORT_ERR. Unknown methods get notImplemented.
 */
package com.bravotia.ring_sdk.scenes

import android.util.Log
import com.bravotia.ring_sdk.adapter.RingSDKAdapter
import com.bravotia.ring_sdk.utils.FlutterError
import com.bravotia.ring_sdk.utils.SerialQueue
import com.bravotia.ring_sdk.utils.SessionSupersededException
import com.bravotia.ring_sdk.utils.VendorRequestPendingException
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Handles methods:
 *   startSport, resumeSport, pauseSport, stopAndGetRecordSport, stopSport,
 *   queryOngoingSportFast, queryOngoingSport, abandonSport, syncSportData
 */
class SportScene(private val adapter: RingSDKAdapter) {

    companion object {
        private const val TAG = "RingSDK.SportScene"
    }

    fun handle(call: MethodCall, result: MethodChannel.Result) {
        Log.d(TAG, "handle: method=${call.method}")
        when (call.method) {

            "startSport" -> {
                // Non-map arguments are treated as empty, so type falls back to 10; startSport is
                // the only branch that reads arguments.
                val args = (call.arguments as? Map<*, *>) ?: emptyMap<String, Any>()
                val type = (args["type"] as? Number)?.toInt() ?: 10
                // The first enqueue argument is 15 000 here, as for stopAndGetRecordSport and
                // syncSportData; resume, pause, stop, queryOngoingSport and abandon pass 10 000,
                // and queryOngoingSportFast passes 6 000.
                SerialQueue.shared.enqueue(15_000L, "startSport", result = result) { respond ->
                    adapter.startSport(type) { r ->
                        r.onSuccess { respond(it) }
                        // The exception's message becomes the FlutterError message, so it may be
                        // null when the adapter fails without one.
                        r.onFailure { e -> respond(FlutterError(if (e is SessionSupersededException) "SESSION_SUPERSEDED" else "SPORT_ERR", e.message)) }
                    }
                }
            }

            "resumeSport" -> SerialQueue.shared.enqueue(10_000L, "resumeSport", result = result) { respond ->
                adapter.resumeSport { r ->
                    r.onSuccess { respond(it) }
                    r.onFailure { e -> respond(FlutterError(if (e is SessionSupersededException) "SESSION_SUPERSEDED" else "SPORT_ERR", e.message)) }
                }
            }

            "pauseSport" -> SerialQueue.shared.enqueue(10_000L, "pauseSport", result = result) { respond ->
                adapter.pauseSport { r ->
                    r.onSuccess { respond(it) }
                    r.onFailure { e -> respond(FlutterError(if (e is SessionSupersededException) "SESSION_SUPERSEDED" else "SPORT_ERR", e.message)) }
                }
            }

            "stopAndGetRecordSport" -> SerialQueue.shared.enqueue(15_000L, "stopAndGetRecordSport", result = result) { respond ->
                adapter.stopAndGetRecordSport { r ->
                    r.onSuccess { respond(it) }
                    r.onFailure { e -> respond(FlutterError(if (e is SessionSupersededException) "SESSION_SUPERSEDED" else "SPORT_ERR", e.message)) }
                }
            }

            "stopSport" -> SerialQueue.shared.enqueue(10_000L, "stopSport", result = result) { respond ->
                adapter.stopSport { r ->
                    r.onSuccess { respond(it) }
                    r.onFailure { e -> respond(FlutterError(if (e is SessionSupersededException) "SESSION_SUPERSEDED" else "SPORT_ERR", e.message)) }
                }
            }

            "queryOngoingSportFast" -> SerialQueue.shared.enqueue(6_000L, "queryOngoingSportFast", result = result) { respond ->
                adapter.queryOngoingSportFast { r ->
                    r.onSuccess { respond(it) }
                    r.onFailure { e -> respond(FlutterError(when (e) { is SessionSupersededException -> "SESSION_SUPERSEDED"; is VendorRequestPendingException -> "COMMAND_BUSY"; else -> "SPORT_ERR" }, e.message)) }
                }
            }

            "queryOngoingSport" -> SerialQueue.shared.enqueue(10_000L, "queryOngoingSport", result = result) { respond ->
                adapter.queryOngoingSport { r ->
                    r.onSuccess { respond(it) }
                    r.onFailure { e -> respond(FlutterError(when (e) { is SessionSupersededException -> "SESSION_SUPERSEDED"; is VendorRequestPendingException -> "COMMAND_BUSY"; else -> "SPORT_ERR" }, e.message)) }
                }
            }

            "abandonSport" -> SerialQueue.shared.enqueue(10_000L, "abandonSport", result = result) { respond ->
                adapter.abandonSport { r ->
                    r.onSuccess { respond(it) }
                    r.onFailure { e -> respond(FlutterError(if (e is SessionSupersededException) "SESSION_SUPERSEDED" else "SPORT_ERR", e.message)) }
                }
            }

            "syncSportData" -> SerialQueue.shared.enqueue(15_000L, "syncSportData", result = result) { respond ->
                adapter.syncSportData { r ->
                    r.onSuccess { respond(it) }
                    r.onFailure { e -> respond(FlutterError(if (e is SessionSupersededException) "SESSION_SUPERSEDED" else "SPORT_ERR", e.message)) }
                }
            }

            else -> result.notImplemented()
        }
    }
}
