package com.bravotia.ring_sdk.adapter

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.obdevex.ringsdk.ServiceSdkCommandV2
import com.obdevex.ringsdk.be.BtHelper
import com.obdevex.ringsdk.bean.SleepRecord
import com.obdevex.ringsdk.callback.SleepDataCallback
import com.bravotia.ring_sdk.utils.ConnectionEpoch
import com.bravotia.ring_sdk.utils.MeasurementStopCommand
import com.bravotia.ring_sdk.utils.NativeCallDiagnostics
import com.bravotia.ring_sdk.utils.OnceGuard
import com.bravotia.ring_sdk.utils.SerialQueue
import com.bravotia.ring_sdk.utils.SessionSupersededException
import java.util.concurrent.TimeoutException

/**
 * EIoT RingSDK Android implementation for the Flutter plugin.
 */
class AndroidRingSDKAdapter : RingSDKAdapter {

    internal var connectedMac: String? = null
    internal var currentSportId: Long = 0L
    internal var currentSportType: Int = 0
    override var onMeasureResult: ((Map<String, Any?>) -> Unit)? = null
    internal val mainHandler = Handler(Looper.getMainLooper())
    internal val connectionEpoch = ConnectionEpoch()

    override fun startMeasure(
        type: Int,
        completion: (Result<Map<String, Any?>>) -> Unit
    ) {
        if (!isConnected()) {
            completion(Result.failure(Exception("Ring not connected")))
            return
        }
        // The captured continuation is called later as () -> Boolean to ask whether this call is
        // still the current one in the queue.
        val serialContinuation = SerialQueue.shared.captureContinuation()
        // Epoch and MAC are snapshotted before the SDK call, so a reconnect before the callback
        // can be detected.
        val sessionEpoch = connectAttempt
        val sessionMac = connectedMac
        // Delivery always hops to the main thread, and ownership is checked there, at delivery
        // time. A reconnect, a different ring or a newer queued call in the meantime turns even a
        // successful result into SessionSupersededException.
        val guard = OnceGuard<Map<String, Any?>> { result ->
            mainHandler.post {
                if (!startMeasureOwnsSession(
                        serialContinuation, sessionEpoch, sessionMac
                    )
                ) {
                    completion(Result.failure(SessionSupersededException()))
                } else {
                    val map = result.getOrNull()
                    // Only maps with success == true reach the listener. Failures and superseded
                    // results go to completion alone.
                    if (map != null && map["success"] == true) {
                        // Forward successful measurement results to the listener
                        onMeasureResult?.invoke(map)
                    }
                    completion(result)
                }
            }
        }
        ServiceSdkCommandV2.instantMeasurement(
            type,
            1,
            StartMeasureCallback(guard)
        )
    }

    /**
     * Owning the session needs all of these: still the current serial-queue call, the epoch still
     * permitted, connected, a non-blank MAC equal to connectedMac and to BtHelper.mac(), ignoring
     * case. If BtHelper.mac() throws, the session counts as not owned.
     */
    private fun startMeasureOwnsSession(
        isCurrentCallback: () -> Boolean,
        sessionEpoch: Int,
        sessionMac: String?
    ): Boolean {
        if (!isCurrentCallback()) return false
        if (!connectionEpoch.permits(sessionEpoch)) {
            return false
        }
        if (!isConnected() || sessionMac.isNullOrBlank()) return false
        if (!sessionMac.equals(connectedMac, ignoreCase = true)) return false
        return try {
            sessionMac.equals(BtHelper.mac(), ignoreCase = true)
        } catch (_: Exception) {
            false
        }
    }

    override fun stopMeasure(
        type: Int,
        completion: (Result<Boolean>) -> Unit
    ) {
        if (!isConnected()) {
            completion(Result.failure(Exception("Ring not connected")))
            return
        }
        val serialContinuation = SerialQueue.shared.captureContinuation()

        // The stop request runs synchronously on the calling thread with a 5000 ms timeout. Any
        // throwable becomes a failure, so completion is still posted.
        val outcome = try {
            Result.success(MeasurementStopCommand.send(type) { command, responsePrefix ->
                com.obdevex.ringsdk.be.BtHelper.requestHex(
                    command,
                    responsePrefix,
                    5000L,
                    ""
                )
            })
        } catch (t: Throwable) {
            Result.failure(t)
        }
        // Only the serial continuation is checked here, not epoch or MAC.
        mainHandler.post {
            if (serialContinuation()) {
                completion(outcome)
            } else {
                completion(Result.failure(SessionSupersededException()))
            }
        }
    }

    /**
     * There is no completion. When not connected the call is only logged.
     */
    override fun sendStopMeasureCommand(type: Int) {
        // Fire-and-forget: send stop measure command to ring without waiting for callback.
        if (!isConnected()) {
            Log.w(TAG, "sendStopMeasureCommand: ring not connected")
            return
        }
        Log.d(TAG, "sendStopMeasureCommand: sending stop to ring, type=$type")
        ServiceSdkCommandV2.instantMeasurement(
            type,
            2,
            SendStopMeasureCommandCallback()
        )
    }

    // ==================== Sleep Data ====================

    private fun mapEiotSleepRecordToFlutter(rec: SleepRecord): Map<String, Any> {
        // Millisecond fields are turned into seconds by truncating division: 90_999 ms becomes 90.
        val summary: Map<String, Any> = mapOf(
            "sleepType" to rec.sleepType,
            "sleepIdMs" to rec.sleepId,
            "timestamp" to (rec.sleepId / 1000).toInt(),
            "startTimestamp" to (rec.startTime / 1000).toInt(),
            "endTimestamp" to (rec.endTime / 1000).toInt(),
            "startTimeStr" to formatTimestamp(rec.startTime),
            "endTimeStr" to formatTimestamp(rec.endTime),
            "totalSleepDuration" to rec.totalDuration,
            "deepSleepDuration" to rec.deepDuration,
            "lightSleepDuration" to rec.lightDuration,
            "remSleepDuration" to rec.remDuration,
            "awakeDuration" to rec.awakeDuration,
            "awakeCount" to rec.awakeTimes,
            "notWornDuration" to 0
        )

        // A null detail list maps to an empty list.
        val details = (rec.sleepDetails ?: emptyList()).map { stage ->
            mapOf<String, Any>(
                "sleepMode" to stage.mode,
                "timestamp" to (stage.time / 1000).toInt(),
                "timestampStr" to formatTimestamp(stage.time)
            )
        }

        return mapOf("summary" to summary, "details" to details)
    }

    override fun fetchSleepData(timestamp: Long, completion: (Result<Map<String, Any?>>) -> Unit) {
        if (!isConnected()) {
            completion(Result.failure(Exception("Ring not connected")))
            return
        }
        val serialContinuation = SerialQueue.shared.captureContinuation()
        val diagnosticFields = NativeCallDiagnostics.current?.diagnosticFields ?: ""
        val sessionEpoch = connectAttempt
        val sessionMac = connectedMac
        // Ownership is checked before querying, so a superseded call fails without sending
        // anything to the ring.
        if (!fetchSleepDataOwnsSession(
                serialContinuation, sessionEpoch, sessionMac
            )) {
            completion(Result.failure(SessionSupersededException()))
            return
        }
        val guard = OnceGuard<Map<String, Any?>> { result ->
            mainHandler.post {
                if (fetchSleepDataOwnsSession(
                        serialContinuation, sessionEpoch, sessionMac
                    )) {
                // A failure or a missing "records" entry counts as zero records. Duplicates are
                // found by map equality: 5 records with two identical give unique 4 and duplicate
                // 1.
                val records = (result.getOrNull()?.get("records") as? List<*>) ?: emptyList<Any>()
                val uniqueCount = records.toSet().size
                nativeLog(
                    "I",
                    "reason_code=sleep_batch_decoded platform=android layer=native " +
                        "key_kind=mapped_payload_v1 generation=$sessionEpoch " +
                        "raw_count=${records.size} unique_count=$uniqueCount " +
                        "duplicate_count=${records.size - uniqueCount} " +
                        "outcome=${if (result.isSuccess) "completed" else "failed"} $diagnosticFields",
                )
                completion(result)
                } else {
                    completion(Result.failure(SessionSupersededException()))
                }
            }
        }
        val timeoutRunnable = Runnable {
            guard.call(Result.failure(TimeoutException("Sleep query timed out")))
        }
        // Whichever completes the guard first (data, timeout or a thrown exception) also removes
        // the 12 s timer.
        guard.onComplete { mainHandler.removeCallbacks(timeoutRunnable) }
        mainHandler.postDelayed(timeoutRunnable, 12_000L)
        try {
            ServiceSdkCommandV2.getSleepData(timestamp, object : SleepDataCallback {
                override fun sleepData(bean: MutableList<SleepRecord>) {
                    val records = bean.map { mapEiotSleepRecordToFlutter(it) }
                    // The SDK callback is moved to the main thread. isCompleted drops data that
                    // arrives after the timeout or a failure.
                    mainHandler.post {
                        if (!guard.isCompleted) {
                            guard.call(Result.success(mapOf("records" to records)))
                        }
                    }
                }
            })
        } catch (e: Exception) {
            // A synchronous throw from getSleepData completes the guard as a failure, which also
            // cancels the timer.
            guard.call(Result.failure(e))
        }
    }

    private fun fetchSleepDataOwnsSession(
        isCurrentCallback: () -> Boolean,
        sessionEpoch: Int,
        sessionMac: String?
    ): Boolean {
        if (!isCurrentCallback()) return false
        if (!connectionEpoch.permits(sessionEpoch)) {
            return false
        }
        if (!isConnected() || sessionMac.isNullOrBlank()) return false
        if (!sessionMac.equals(connectedMac, ignoreCase = true)) return false
        return try {
            sessionMac.equals(BtHelper.mac(), ignoreCase = true)
        } catch (_: Exception) {
            false
        }
    }

    override fun startSport(type: Int, completion: (Result<Map<String, Any?>>) -> Unit) {
        if (!isConnected()) {
            completion(Result.failure(Exception("Ring not connected")))
            return
        }
        // The start time in milliseconds becomes the sport id. A later startSport replaces it, so
        // callbacks from an older start fail startSportOwnsSession.
        currentSportType = type
        currentSportId = System.currentTimeMillis()
        val sportId = currentSportId
        val sportType = currentSportType
        val serialContinuation = SerialQueue.shared.captureContinuation()
        val sessionMac = connectedMac
        val guard = OnceGuard<Map<String, Any?>> { result ->
            mainHandler.post {
                if (startSportOwnsSession(
                        serialContinuation, sportId, sessionMac
                    )) {
                    completion(result)
                } else {
                    completion(Result.failure(SessionSupersededException()))
                }
            }
        }
        ServiceSdkCommandV2.sportStart(
            sportType,
            sportId,
            StartSportCallback(this, guard, sportId, serialContinuation, sessionMac)
        )
        // The 15 s timeout reports through the same guard as the callback.
        mainHandler.postDelayed({
            guard.call(Result.failure(Exception("sportStart timed out")))
        }, 15_000L)
    }

    /**
     * Sport calls are tied to the sport id instead of the connection epoch. A new startSport makes
     * earlier sport calls lose ownership.
     */
    internal fun startSportOwnsSession(
        isCurrentCallback: () -> Boolean,
        sportId: Long,
        sessionMac: String?
    ): Boolean {
        if (!isCurrentCallback()) return false
        if (!isConnected() || currentSportId != sportId) return false
        if (sessionMac.isNullOrBlank()) return false
        if (!sessionMac.equals(connectedMac, ignoreCase = true)) return false
        return try {
            sessionMac.equals(BtHelper.mac(), ignoreCase = true)
        } catch (_: Exception) {
            false
        }
    }

    override fun pauseSport(completion: (Result<Boolean>) -> Unit) {
        if (!isConnected()) {
            completion(Result.failure(Exception("Ring not connected")))
            return
        }
        val sportId = currentSportId
        // 0L is the initial value, meaning no sport has been started.
        if (sportId == 0L) {
            completion(Result.failure(Exception("No active sport")))
            return
        }
        // Type and id are read before the call so the callback is checked against this sport.
        val sportType = currentSportType
        val serialContinuation = SerialQueue.shared.captureContinuation()
        val sessionMac = connectedMac
        val guard = OnceGuard<Boolean> { result ->
            mainHandler.post {
                if (pauseSportOwnsSession(
                        serialContinuation, sportId, sessionMac
                    )) {
                    completion(result)
                } else {
                    completion(Result.failure(SessionSupersededException()))
                }
            }
        }
        ServiceSdkCommandV2.sportPause(
            sportType,
            sportId,
            PauseSportCallback(this, guard, serialContinuation, sportId, sessionMac)
        )
        // The 10 s timeout reports through the same guard as the callback.
        mainHandler.postDelayed({
            guard.call(Result.failure(Exception("pauseSport timed out")))
        }, 10_000L)
    }

    internal fun pauseSportOwnsSession(
        isCurrentCallback: () -> Boolean,
        sportId: Long,
        sessionMac: String?
    ): Boolean {
        if (!isCurrentCallback()) return false
        if (!isConnected() || currentSportId != sportId) return false
        if (sessionMac.isNullOrBlank()) return false
        if (!sessionMac.equals(connectedMac, ignoreCase = true)) return false
        return try {
            sessionMac.equals(BtHelper.mac(), ignoreCase = true)
        } catch (_: Exception) {
            false
        }
    }

    override fun resumeSport(completion: (Result<Boolean>) -> Unit) {
        if (!isConnected()) {
            completion(Result.failure(Exception("Ring not connected")))
            return
        }
        val sportId = currentSportId
        if (sportId == 0L) {
            completion(Result.failure(Exception("No active sport")))
            return
        }
        val sportType = currentSportType
        val serialContinuation = SerialQueue.shared.captureContinuation()
        val sessionMac = connectedMac
        val guard = OnceGuard<Boolean> { result ->
            mainHandler.post {
                if (resumeSportOwnsSession(
                        serialContinuation, sportId, sessionMac
                    )) {
                    completion(result)
                } else {
                    completion(Result.failure(SessionSupersededException()))
                }
            }
        }
        ServiceSdkCommandV2.sportResume(
            sportType,
            sportId,
            ResumeSportCallback(this, guard, serialContinuation, sportId, sessionMac)
        )
        // The 10 s timeout reports through the same guard as the callback.
        mainHandler.postDelayed({
            guard.call(Result.failure(Exception("resumeSport timed out")))
        }, 10_000L)
    }

    internal fun resumeSportOwnsSession(
        isCurrentCallback: () -> Boolean,
        sportId: Long,
        sessionMac: String?
    ): Boolean {
        if (!isCurrentCallback()) return false
        if (!isConnected() || currentSportId != sportId) return false
        if (sessionMac.isNullOrBlank()) return false
        if (!sessionMac.equals(connectedMac, ignoreCase = true)) return false
        return try {
            sessionMac.equals(BtHelper.mac(), ignoreCase = true)
        } catch (_: Exception) {
            false
        }
    }

    companion object {
        private const val TAG = "RingSDK.Android"
    }

}
