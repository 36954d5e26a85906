package com.bravotia.ring_sdk.adapter

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.obdevex.ringsdk.ServiceSdkCommandV2
import com.obdevex.ringsdk.be.BtHelper
import com.obdevex.ringsdk.bean.AlarmModel
import com.obdevex.ringsdk.bean.SportRecord
import com.obdevex.ringsdk.callback.ICallback
import com.bravotia.ring_sdk.utils.ConnectionEpoch
import com.bravotia.ring_sdk.utils.OnceGuard
import com.bravotia.ring_sdk.utils.SerialQueue
import com.bravotia.ring_sdk.utils.SessionSupersededException

// This excerpt shows part of the class AndroidRingSDKAdapter: the flow that stops a sport and
// recovers its record, the sport polling, and the get, set and delete operations for alarms.
// Members used here but declared elsewhere in the class:
//   fun getConnectAttempt(): Int
//   fun isConnected(): Boolean
class AndroidRingSDKAdapter : RingSDKAdapter {

    companion object {
        private const val TAG = "RingSDK.Android"
        private const val CALLBACK_TIMEOUT_MS = 10_000L
        private const val SPORT_HEARTBEAT_INTERVAL_MS = 1_000L
        private const val SPORT_STOP_TIMEOUT_MS = 15_000L
        private const val ALARM_MAX_ID = 5
    }

    // Sport tracking
    private var currentSportId: Long = 0
    private var currentSportType: Int = 0
    @Volatile
    private var sportPollingRunnable: Runnable? = null

    private val mainHandler = Handler(Looper.getMainLooper())
    private val connectionEpoch = ConnectionEpoch()
    private var connectedMac: String? = null

    // ==================== Stop & Get Sport Record ====================

    override fun stopAndGetRecordSport(completion: (Result<Map<String, Any>>) -> Unit) {
        if (!isConnected()) {
            Log.w(TAG, "stopAndGetRecordSport: not connected, returning empty")
            completion(Result.success(mapOf("summary" to emptyMap<String, Any>(), "details" to emptyList<Any>())))
            return
        }

        // Snapshot the sequence, connect attempt, MAC and sport before anything is cleared, so
        // every later check compares against the session that made this call.
        val sessionSequence = SerialQueue.shared.captureContinuation()
        val session = getConnectAttempt()
        val mac = connectedMac
        val sportId = currentSportId
        val sportType = currentSportType
        Log.i(TAG, ">>> stopAndGetRecordSport")
        // Polling is stopped first so no sportData request is sent after the stop command.
        stopSportPolling()

        val guard = OnceGuard<Result<Map<String, Any>>> { result ->
            mainHandler.post {
                // Re-checked when the posted block runs, because the connection can change between
                // guard.call and delivery. Any mismatch turns even a success into
                // SessionSupersededException.
                val sameSession = sessionSequence() &&
                    connectionEpoch.permits(session) &&
                    isConnected() &&
                    !mac.isNullOrBlank() &&
                    mac.equals(connectedMac, ignoreCase = true) &&
                    mac.equals(try { BtHelper.mac() } catch (e: Exception) { null }, ignoreCase = true)
                if (sameSession) {
                    completion(result)
                } else {
                    completion(Result.failure(SessionSupersededException()))
                }
            }
        }

        // Even the empty result goes through the guard, so it still passes the session check on
        // delivery.
        if (sportId == 0L) {
            Log.i(TAG, "stopAndGetRecordSport: no active sport, returning empty")
            currentSportId = 0
            currentSportType = 0
            guard.call(
                Result.success(mapOf("summary" to emptyMap<String, Any>(), "details" to emptyList<Any>())),
            )
            return
        }

        // Cleared before sportStop is sent, so a second call made while this one is in flight sees
        // sportId 0 and returns the empty result.
        currentSportId = 0
        currentSportType = 0

        // Track stopResult callback
        var stopResultReceived = false
        // Track the sport record callback
        var recordReceived = false
        // Store the actual record data when available
        var recoveredRecord: SportRecord? = null

        // Completes only once both the stop result and the record have arrived. The session check
        // runs first, so a superseded session fails even while one callback is still pending.
        fun tryComplete() {
            if (guard.isCompleted) return
            if (!sessionSequence() || !connectionEpoch.permits(session) || !isConnected() ||
                mac.isNullOrBlank() || !mac.equals(connectedMac, ignoreCase = true) ||
                !mac.equals(try { BtHelper.mac() } catch (e: Exception) { null }, ignoreCase = true)
            ) {
                guard.call(Result.failure(SessionSupersededException()))
                return
            }
            if (!stopResultReceived || !recordReceived) return

            val record = recoveredRecord
            if (record == null) {
                // Both callbacks arrived without a record
                guard.call(
                    Result.success(mapOf("summary" to emptyMap<String, Any>(), "details" to emptyList<Any>())),
                )
                return
            }

            val summary = mapOf(
                "sportType" to record.sportType,
                "startTime" to record.startTime / 1000,
                "duration" to record.duration,
                "calories" to record.calorie,
                "steps" to record.steps,
                "distance" to record.distance,
                "temperature" to 0.0,
                "avgHr" to record.avgHr,
                "maxHr" to record.maxHr,
                "minHr" to record.minHr,
                "avgPace" to record.avgPace,
                "maxPace" to record.maxPace,
                "minPace" to record.minPace,
                "avgSpeed" to record.avgSpeed,
                "avgCadence" to record.avgCadence,
                "sportId" to record.sportId,
            )
            val details = (record.sportDetails ?: emptyList()).map { d ->
                mapOf(
                    "timeID" to d.time,
                    "heartRate" to d.hr,
                    "steps" to d.step,
                    "calories" to d.calorie,
                    "distance" to d.dist,
                    "pace" to d.pace,
                    "speed" to d.speed,
                    "cadence" to d.cadence,
                )
            }
            Log.i(TAG, "stopAndGetRecordSport: record recovered, details=${details.size}")
            guard.call(Result.success(mapOf("summary" to summary, "details" to details)))
        }

        ServiceSdkCommandV2.sportStop(
            sportType,
            sportId,
            object : ICallback {
                override fun result(value: Int) {
                    // Both callbacks hop onto the main looper, so the received flags and
                    // recoveredRecord are only touched there and cannot race with tryComplete or
                    // the timeout.
                    mainHandler.post {
                        if (guard.isCompleted || stopResultReceived) return@post
                        stopResultReceived = true
                        Log.i(TAG, "sportStop result=$value")
                        tryComplete()
                    }
                }
            },
            StopAndGetRecordSportCallback(guard, sessionSequence, session, mac) { record ->
                mainHandler.post {
                    if (guard.isCompleted) return@post
                    if (recordReceived) {
                        Log.w(TAG, "stopAndGetRecordSport: duplicate completion ignored")
                        return@post
                    }
                    recordReceived = true
                    recoveredRecord = record
                    tryComplete()
                }
            },
        )

        // If the session is still owned when the timeout fires, it yields an empty summary and
        // details rather than an error. The guard drops whichever result comes second.
        mainHandler.postDelayed({
            if (guard.isCompleted) return@postDelayed
            Log.w(TAG, "stopAndGetRecordSport: response timeout")
            val stillOwnsSession = sessionSequence() &&
                connectionEpoch.permits(session) &&
                isConnected() &&
                !mac.isNullOrBlank() &&
                mac.equals(connectedMac, ignoreCase = true) &&
                mac.equals(try { BtHelper.mac() } catch (e: Exception) { null }, ignoreCase = true)
            if (stillOwnsSession) {
                guard.call(
                    Result.success(mapOf("summary" to emptyMap<String, Any>(), "details" to emptyList<Any>())),
                )
            } else {
                guard.call(Result.failure(SessionSupersededException()))
            }
        }, SPORT_STOP_TIMEOUT_MS)
    }

    // ==================== Sport Polling (Heartbeat) ====================

    private fun startSportPolling() {
        stopSportPolling()
        val runnable = object : Runnable {
            override fun run() {
                // Returns without rescheduling, so once disconnected the heartbeat ends until
                // startSportPolling is called again.
                if (!isConnected()) return
                try {
                    ServiceSdkCommandV2.sportData(
                    3,
                    0,
                    com.obdevex.ringsdk.utils.Callback { record ->
                        if (record != null) {
                            Log.d(
                                TAG,
                                "sportPolling: steps=${record.step} cal=${record.calorie} dur=${record.duration}",
                            )
                        }
                    },
                )
                } catch (e: Exception) {
                    Log.e(TAG, "sportPolling error: ${e.message}")
                }
                // Rescheduled even after an exception, so one failed sportData call does not end
                // polling.
                mainHandler.postDelayed(this, SPORT_HEARTBEAT_INTERVAL_MS)
            }
        }
        // Kept so stopSportPolling can remove the pending post. removeCallbacks does not interrupt
        // a run already in progress.
        sportPollingRunnable = runnable
        mainHandler.postDelayed(runnable, SPORT_HEARTBEAT_INTERVAL_MS)
    }

    private fun stopSportPolling() {
        sportPollingRunnable?.let { mainHandler.removeCallbacks(it) }
        sportPollingRunnable = null
    }

    // ==================== Alarm Operations ====================

    private fun repeatsCharArrayToBitmask(repeats: CharArray): Int {
        var mask = 0
        for (i in repeats.indices.take(7)) {
            if (repeats[i] == '1' || repeats[i] == '\u0001') mask = mask or (1 shl i)
        }
        return mask
    }

    private fun bitmaskToRepeatsCharArray(bitmask: Int): CharArray {
        // Inverse of repeatsCharArrayToBitmask. Bits above 6 are dropped, e.g. 5 gives "1010000".
        val repeats = CharArray(7) { '0' }
        for (i in 0 until 7) {
            if (bitmask and (1 shl i) != 0) {
                repeats[i] = '1'
            }
        }
        return repeats
    }

    override fun getAlarms(completion: (Result<List<Map<String, Any>>>) -> Unit) {
        if (!isConnected()) {
            completion(Result.failure(Exception("Ring not connected")))
            return
        }

        val guard = OnceGuard<Result<List<Map<String, Any>>>> { result ->
            mainHandler.post { completion(result) }
        }
        // alarm.time is split as minutes, e.g. 450 gives hour 7, minute 30.
        ServiceSdkCommandV2.getVibrateAlarm { alarms ->
            val mapped = alarms.map { alarm ->
                mapOf(
                    "index" to alarm.id,
                    "hour" to (alarm.time / 60).toInt(),
                    "minute" to (alarm.time % 60).toInt(),
                    "repeatDays" to repeatsCharArrayToBitmask(alarm.repeats),
                    "enabled" to (alarm.isOpen == 1),
                    "name" to (alarm.name ?: ""),
                    "duration" to alarm.duration,
                )
            }
            guard.call(Result.success(mapped))
        }
        // Safety timeout: if the ring stays silent, return an empty list instead of an error
        mainHandler.postDelayed({
            guard.call(Result.success(emptyList()))
        }, CALLBACK_TIMEOUT_MS)
    }

    /**
     * Clamp alarm ID to the 1..5 range.
     */
    private fun clampAlarmId(rawIndex: Int): Int {
        // For example, 0 or -3 becomes 1, and 9 becomes 5.
        return if (rawIndex < 1) 1 else rawIndex.coerceAtMost(ALARM_MAX_ID)
    }

    override fun setAlarm(alarm: Map<String, Any>, completion: (Result<Boolean>) -> Unit) {
        if (!isConnected()) {
            completion(Result.failure(Exception("Ring not connected")))
            return
        }

        // The raw index is kept before clamping because isNew falls back to rawIndex < 1, while
        // the clamped id for that case is 1.
        val rawIndex = (alarm["index"] as? Number)?.toInt() ?: 0
        val alarmId = clampAlarmId(rawIndex)
        val hour = (alarm["hour"] as? Number)?.toInt() ?: 0
        val minute = (alarm["minute"] as? Number)?.toInt() ?: 0
        val repeatDays = (alarm["repeatDays"] as? Number)?.toInt() ?: 0
        // Use the explicit isNew flag if present; otherwise a raw index below 1 means a new alarm
        val isNew = (alarm["isNew"] as? Boolean) ?: (rawIndex < 1)
        // Defaults to 5 when absent, matching the value deleteAlarm sends.
        val duration = (alarm["duration"] as? Number)?.toInt() ?: 5

        val alarmModel = AlarmModel(
            id = alarmId,
            duration = duration,
            repeats = bitmaskToRepeatsCharArray(repeatDays),
            time = (hour * 60 + minute).toLong(),
            isOpen = if (alarm["enabled"] as? Boolean == true) 1 else 0,
            name = (alarm["name"] as? String) ?: "",
            opType = if (isNew) 1 else 3,
        )
        
        Log.d("RingSDK.Android", "setAlarm: id=$alarmId(raw=$rawIndex) opType=${alarmModel.opType} time=${alarmModel.time} repeats=${alarmModel.repeats.contentToString()}")
        val guard = OnceGuard<Result<Boolean>> { result ->
            mainHandler.post { completion(result) }
        }
        ServiceSdkCommandV2.setVibrateAlarm(
            alarmModel,
            SetAlarmCallback(guard),
        )
        mainHandler.postDelayed({
            guard.call(Result.failure(Exception("setAlarm timed out")))
        }, CALLBACK_TIMEOUT_MS)
    }

    override fun deleteAlarm(index: Int, completion: (Result<Boolean>) -> Unit) {
        if (!isConnected()) {
            completion(Result.failure(Exception("Ring not connected")))
            return
        }

        // Out-of-range indexes are not rejected: 0 or below targets id 1, and above ALARM_MAX_ID
        // targets id 5.
        val alarmId = clampAlarmId(index)
        val alarmModel = AlarmModel(
            id = alarmId,
            duration = 5,
            repeats = charArrayOf('0', '0', '0', '0', '0', '0', '0'),
            time = 0,
            isOpen = 0,
            name = "",
            opType = 2, // 2 = delete
        )
        
        Log.d("RingSDK.Android", "deleteAlarm: id=$alarmId(raw=$index)")
        val guard = OnceGuard<Result<Boolean>> { result ->
            mainHandler.post { completion(result) }
        }
        ServiceSdkCommandV2.setVibrateAlarm(
            alarmModel,
            DeleteAlarmCallback(guard),
        )
        mainHandler.postDelayed({
            guard.call(Result.failure(Exception("deleteAlarm timed out")))
        }, CALLBACK_TIMEOUT_MS)
    }
}
