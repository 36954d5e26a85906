package com.bravotia.ring_sdk.adapter

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.obdevex.ringsdk.ServiceSdkCommandV2
import com.obdevex.ringsdk.be.BtHelper
import com.obdevex.ringsdk.bean.SportRecord
import com.obdevex.ringsdk.callback.ICallback
import com.obdevex.ringsdk.callback.SportRecordCallback
import com.obdevex.ringsdk.callback.SportStatusCallback
import com.bravotia.ring_sdk.utils.ConnectionEpoch
import com.bravotia.ring_sdk.utils.OnceGuard
import com.bravotia.ring_sdk.utils.SerialQueue
import com.bravotia.ring_sdk.utils.SessionSupersededException
import com.bravotia.ring_sdk.utils.VendorRequestPendingException
import com.bravotia.ring_sdk.utils.VendorRequestSlot

class AndroidRingSDKAdapter : RingSDKAdapter {

    companion object

    private var connectedMac: String? = null

    private val mainHandler = Handler(Looper.getMainLooper())

    private val connectionEpoch = ConnectionEpoch()

    private val sportQuerySlot: VendorRequestSlot

    // Current sport tracking
    private var currentSportId: Long = 0L
    private var currentSportType: Int = 0

    // ===== Sport Control Supplement =====

    override fun stopSport(completion: (Result<Boolean>) -> Unit) {
        // Polling stops before the connection and sport checks, so it stops even when the call
        // then fails.
        stopSportPolling()
        Log.i("RingSDK.Android", "stopSport: polling stopped")

        if (!isConnected) {
            completion(Result.failure(Exception("Ring not connected")))
            return
        }
        if (currentSportId == 0L) {
            completion(Result.failure(Exception("No active sport")))
            return
        }
        // Captured so the request and its ownership check keep the sport that was active when the
        // stop was sent.
        val sportId = currentSportId
        val sportType = currentSportType
        val capturedEpoch = SerialQueue.shared.captureContinuation()
        val requestedMac = connectedMac
        val callback = OnceGuard<Result<Boolean>> { result ->
            mainHandler.post {
                // Ownership is checked again at delivery, because the session can change between
                // the result and this posted block.
                if (stopSportOwnsSession(capturedEpoch, sportId, requestedMac)) {
                    completion(result)
                } else {
                    completion(Result.failure(SessionSupersededException()))
                }
            }
        }
        ServiceSdkCommandV2.sportStop(sportType, sportId, object : ICallback {
            override fun result(result: Int) {
                mainHandler.post {
                    if (callback.isCompleted) return@post
                    if (!stopSportOwnsSession(capturedEpoch, sportId, requestedMac)) {
                        callback.call(Result.failure(SessionSupersededException()))
                        return@post
                    }
                    callback.call(Result.success(result == 1))
                }
            }
        }, StopSportRecordCallback())

        // This 10 s timeout races the vendor result; whichever reaches the guard first decides
        // what the caller sees.
        mainHandler.postDelayed({
            callback.call(Result.failure(Exception("stopSport timed out")))
        }, 10_000)
    }

    // The request still owns the session only while its queue continuation is live, the same
    // sport is active and the ring it was sent to is still the connected one.
    private fun stopSportOwnsSession(canContinue: () -> Boolean, sportId: Long, requestedMac: String?): Boolean {
        if (!canContinue() || !isConnected || currentSportId != sportId) return false
        // A request made with no known MAC never owns the session.
        if (requestedMac.isNullOrBlank()) return false
        if (!requestedMac.equals(connectedMac, ignoreCase = true)) return false
        // The captured MAC must match both the stored one and the live Bluetooth MAC; if reading
        // the live MAC throws, it counts as no match.
        val liveMac = try {
            BtHelper.mac()
        } catch (e: Exception) {
            null
        }
        return requestedMac.equals(liveMac, ignoreCase = true)
    }

    override fun syncSportData(completion: (Result<Map<String, Any>>) -> Unit) {
        if (!isConnected) {
            completion(Result.failure(Exception("Ring not connected")))
            return
        }
        val capturedEpoch = SerialQueue.shared.captureContinuation()
        val requestedMac = connectedMac
        val sportId = currentSportId
        val callback = OnceGuard<Result<Map<String, Any>>> { result ->
            mainHandler.post {
                if (syncSportDataOwnsSession(capturedEpoch, requestedMac)) {
                    completion(result)
                } else {
                    completion(Result.failure(SessionSupersededException()))
                }
            }
        }
        ServiceSdkCommandV2.getSportRecord(object : SportRecordCallback {
            override fun onSportRecord(sportRecord: SportRecord?) {
                mainHandler.post {
                    if (callback.isCompleted) return@post
                    if (!syncSportDataOwnsSession(capturedEpoch, requestedMac)) {
                        callback.call(Result.failure(SessionSupersededException()))
                        return@post
                    }
                    if (sportRecord == null) {
                        callback.call(Result.success(
                            mapOf("summary" to emptyMap<String, Any>(), "details" to emptyList<Map<String, Any>>())
                        ))
                        return@post
                    }
                    Log.d("[RingSDK][Adapter]", "syncSport summary received")
                    val summaryMap = mapOf(
                        "sportType" to sportRecord.sportType,
                        "startTime" to (sportRecord.startTime / 1000),
                        "duration" to sportRecord.duration,
                        "calories" to sportRecord.calorie,
                        "steps" to sportRecord.steps,
                        "distance" to sportRecord.distance,
                        "temperature" to 0.0,
                        "avgHr" to sportRecord.avgHr,
                        "maxHr" to sportRecord.maxHr,
                        "minHr" to sportRecord.minHr,
                        "avgPace" to sportRecord.avgPace,
                        "maxPace" to sportRecord.maxPace,
                        "minPace" to sportRecord.minPace,
                        "avgSpeed" to sportRecord.avgSpeed,
                        "avgCadence" to sportRecord.avgCadence
                    )
                    val detailsList = (sportRecord.sportDetails ?: emptyList()).map { d ->
                        mapOf(
                            "timeID" to d.time,
                            "heartRate" to d.hr,
                            "steps" to d.step,
                            "calories" to d.calorie,
                            "distance" to d.dist,
                            "pace" to d.pace,
                            "speed" to d.speed,
                            "cadence" to d.cadence
                        )
                    }
                    // Reset sport ID after successful sync
                    if (currentSportId == sportId) currentSportId = 0L
                    // The sport ID is cleared only if no other sport replaced it while the sync
                    // was in flight.
                    callback.call(Result.success(mapOf("summary" to summaryMap, "details" to detailsList)))
                }
            }
        })
        // On timeout the caller gets a success with empty summary and details, the same shape as a
        // null record, not a failure.
        mainHandler.postDelayed({
            if (callback.isCompleted) return@postDelayed
            callback.call(Result.success(
                mapOf("summary" to emptyMap<String, Any>(), "details" to emptyList<Map<String, Any>>())
            ))
        }, 12_000)
    }

    // The request still owns the session only while its queue continuation is live and the
    // ring it was sent to is still the connected one.
    private fun syncSportDataOwnsSession(canContinue: () -> Boolean, requestedMac: String?): Boolean {
        if (!canContinue() || !isConnected) return false
        if (requestedMac.isNullOrBlank()) return false
        if (!requestedMac.equals(connectedMac, ignoreCase = true)) return false
        val liveMac = try {
            BtHelper.mac()
        } catch (e: Exception) {
            null
        }
        return requestedMac.equals(liveMac, ignoreCase = true)
    }

    override fun queryOngoingSport(completion: (Result<Map<String, Any>>) -> Unit) {
        querySportStatus(deadlineMs = 10_000, completion = completion)
    }

    /**
     * Same query and slot as queryOngoingSport, with a 5 s deadline instead of 10 s.
     */
    override fun queryOngoingSportFast(completion: (Result<Map<String, Any>>) -> Unit) {
        querySportStatus(deadlineMs = 5_000, completion = completion)
    }

    private fun querySportStatus(
        deadlineMs: Long,
        completion: (Result<Map<String, Any>>) -> Unit
    ) {
        if (!isConnected) {
            completion(Result.failure(Exception("Ring not connected")))
            return
        }
        val capturedEpoch = SerialQueue.shared.captureContinuation()
        val attempt = connectAttempt
        val requestedMac = connectedMac
        val callback = OnceGuard<Result<Map<String, Any>>>(completion)
        val request = sportQuerySlot.acquire()
        // A null from acquire means another sport-status query is still outstanding, so this one
        // fails at once with VendorRequestPendingException.
        if (request == null) {
            val pending = sportQuerySlot.snapshot()
            nativeLog(
                "D",
                "reason_code=vendor_query_pending operation=queryOngoingSport attempt=${attempt} " +
                    "vendor_request_id=${pending?.requestId} elapsed_ms=${pending?.elapsedMs}",
            )
            completion(Result.failure(VendorRequestPendingException()))
            return
        }
        val snapshot = checkNotNull(sportQuerySlot.snapshot())
        val startedAt = System.nanoTime()
        nativeLog(
            "D",
            "reason_code=vendor_query_started attempt=$attempt vendor_request_id=${snapshot.requestId}",
        )
        // Logs only and never completes the caller: it fires 20 s after the start, past both the 5
        // s and 10 s deadlines, if the vendor still has not answered this same request ID.
        val tailTimeout = Runnable {
            val pending = sportQuerySlot.snapshot()
            if (pending != null && pending.requestId == snapshot.requestId) {
                nativeLog(
                    "D",
                    "reason_code=vendor_query_terminal_missing attempt=${attempt} " +
                        "vendor_request_id=${pending.requestId} elapsed_ms=${pending.elapsedMs}",
                )
            }
        }
        mainHandler.postDelayed(tailTimeout, 20_000)
        ServiceSdkCommandV2.getSportStatus(object : SportStatusCallback {
            override fun sportStatus(
                sportStatus: Int, personId: Int, sportType: Int,
                startTime: String?, duration: Int, steps: Int,
                dis: Int, cal: Int, type: Int
            ) {
                mainHandler.post {
                    // Releases the query slot, even when the caller already got a timeout, so a
                    // late vendor reply still frees it for the next query.
                    request()
                    mainHandler.removeCallbacks(tailTimeout)
                    // A reply for an older connection attempt or a dropped queue continuation is
                    // reported as superseded and leaves the sport state unchanged.
                    if (!capturedEpoch() || !connectionEpoch.permits(attempt)) {
                        callback.call(Result.failure(SessionSupersededException()))
                        return@post
                    }
                    // A sport type of 0 means no ongoing sport; the ID is cleared so stopSport and
                    // abandonSport then refuse with "No active sport" or "No sport to abandon". A
                    // non-zero type updates only the type, never the ID.
                    if (sportType == 0) {
                        currentSportId = 0L
                        currentSportType = 0
                    } else {
                        currentSportType = sportType
                    }
                    callback.call(Result.success(mapOf(
                        "hasOngoingSport" to (sportType != 0),
                        "sportType" to sportType, "duration" to duration,
                        "calories" to cal, "steps" to steps, "distance" to dis
                    )))
                    // Nanoseconds to milliseconds, e.g. 2_500_000_000 ns gives 2500 ms.
                    val elapsedMs = (System.nanoTime() - startedAt) / 1_000_000
                    nativeLog(
                        "D",
                        "reason_code=vendor_query_terminal_success attempt=$attempt " +
                            "vendor_request_id=${snapshot.requestId} elapsed_ms=$elapsedMs",
                    )
                }
            }
        })
        mainHandler.postDelayed({
            // Supersession is checked first, so a stale session reports SessionSupersededException
            // rather than a timeout.
            if (!capturedEpoch() || !connectionEpoch.permits(attempt)) {
                callback.call(Result.failure(SessionSupersededException()))
                return@postDelayed
            }
            callback.call(Result.failure(Exception("Sport status query timed out")))
        }, deadlineMs)
    }

    override fun abandonSport(completion: (Result<Boolean>) -> Unit) {
        if (!isConnected) {
            completion(Result.failure(Exception("Ring not connected")))
            return
        }
        if (currentSportId == 0L) {
            completion(Result.failure(Exception("No sport to abandon")))
            return
        }
        // Unlike stopSport, polling stops only after both checks pass.
        stopSportPolling()
        val sportId = currentSportId
        val sportType = currentSportType
        val capturedEpoch = SerialQueue.shared.captureContinuation()
        val requestedMac = connectedMac
        val callback = OnceGuard<Result<Boolean>> { result ->
            mainHandler.post {
                if (abandonSportOwnsSession(capturedEpoch, requestedMac)) {
                    completion(result)
                } else {
                    completion(Result.failure(SessionSupersededException()))
                }
            }
        }
        ServiceSdkCommandV2.sportStop(sportType, sportId, object : ICallback {
            override fun result(result: Int) {
                mainHandler.post {
                    if (callback.isCompleted) return@post
                    // The sport-ID check sits here rather than in abandonSportOwnsSession, so it
                    // applies only to the vendor result, not to a timeout.
                    if (!abandonSportOwnsSession(capturedEpoch, requestedMac) || currentSportId != sportId) {
                        callback.call(Result.failure(SessionSupersededException()))
                        return@post
                    }
                    // The ID is cleared only when the ring reports 1 (success).
                    if (result == 1) currentSportId = 0L
                    callback.call(Result.success(result == 1))
                }
            }
        }, AbandonSportRecordCallback())

        mainHandler.postDelayed({
            if (callback.isCompleted) return@postDelayed
            callback.call(Result.failure(Exception("abandonSport timed out")))
        }, 10_000)
    }

    // The request still owns the session only while its queue continuation is live and the
    // ring it was sent to is still the connected one.
    private fun abandonSportOwnsSession(canContinue: () -> Boolean, requestedMac: String?): Boolean {
        if (!canContinue() || !isConnected) return false
        if (requestedMac.isNullOrBlank()) return false
        if (!requestedMac.equals(connectedMac, ignoreCase = true)) return false
        val liveMac = try {
            BtHelper.mac()
        } catch (e: Exception) {
            null
        }
        return requestedMac.equals(liveMac, ignoreCase = true)
    }

}

/**
 * The record passed to sportStop here is ignored; sport records are read through syncSportData.
 */
private class StopSportRecordCallback : SportRecordCallback {
    override fun onSportRecord(sportRecord: SportRecord?) {}
}

private class AbandonSportRecordCallback : SportRecordCallback {
    override fun onSportRecord(sportRecord: SportRecord?) {}
}
