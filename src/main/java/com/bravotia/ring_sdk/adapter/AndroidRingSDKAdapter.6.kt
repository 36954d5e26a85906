package com.bravotia.ring_sdk.adapter

import android.os.Handler
import android.os.Looper
import com.obdevex.ringsdk.ServiceSdkCommandV2
import com.obdevex.ringsdk.be.BtHelper
import com.obdevex.ringsdk.bean.HealthDataBean
import com.obdevex.ringsdk.callback.BCallback
import com.obdevex.ringsdk.callback.HealthDataCallback
import com.obdevex.ringsdk.callback.ICallback
import com.obdevex.ringsdk.heartrate.MeasureTimeCallback
import com.obdevex.ringsdk.heartrate.MeasureTimeData
import com.obdevex.ringsdk.userinfo.UserInfo
import com.obdevex.ringsdk.userinfo.UserInfoCallback
import com.bravotia.ring_sdk.utils.ConnectionEpoch
import com.bravotia.ring_sdk.utils.NativeCallDiagnostics
import com.bravotia.ring_sdk.utils.OnceGuard
import com.bravotia.ring_sdk.utils.SerialQueue
import com.bravotia.ring_sdk.utils.SessionSupersededException
import java.util.Calendar
import java.util.concurrent.TimeoutException

@Suppress("UNCHECKED_CAST")
class AndroidRingSDKAdapter : RingSDKAdapter {

    private var connectedMac: String? = null
    var onSOSAlert: ((Map<String, Any>) -> Unit)? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private val connectionEpoch = ConnectionEpoch()

    override fun getMeasureInterval(completion: (Result<Map<String, Any>>) -> Unit) {
        // Failures found before the SDK call run the completion on the caller's thread. SDK
        // results are posted to the main looper.
        if (!isConnected()) {
            completion(Result.failure(Exception("Ring not connected")))
            return
        }
        ServiceSdkCommandV2.getDeviceMeasureTime(object : MeasureTimeCallback {
            override fun measureTime(bean: MeasureTimeData) {
                val intervals = mapOf(
                    "currentInterval" to bean.currentInterval,
                    "defaultInterval" to bean.defaultInterval,
                    "supportedIntervals" to (bean.intervalList ?: emptyList<Int>())
                )
                mainHandler.post {
                    completion(Result.success(intervals))
                }
            }
        })
    }

    override fun setUserPrefs(prefs: Map<String, Any>, completion: (Result<Boolean>) -> Unit) {
        if (!isConnected()) {
            completion(Result.failure(Exception("Ring not connected")))
            return
        }
        val age = (prefs["age"] as? Number)?.toInt() ?: 25
        // Only age is stored, so the birth date becomes January of the current year minus age. For
        // example, age 30 gives "<year−30>-01".
        val birth = "${Calendar.getInstance().get(Calendar.YEAR) - age}-01"
        ServiceSdkCommandV2.setUserInfo(
            UserInfo(
                (prefs["gender"] as? Number)?.toInt() ?: 1,
                birth,
                (prefs["height"] as? Number)?.toInt() ?: 170,
                (prefs["weight"] as? Number)?.toFloat() ?: 65f
            ),
            object : BCallback {
                override fun result(result: Boolean) {
                    mainHandler.post { completion(Result.success(result)) }
                }
            }
        )
    }

    override fun getUserPrefs(completion: (Result<Map<String, Any>>) -> Unit) {
        if (!isConnected()) {
            completion(Result.failure(Exception("Ring not connected")))
            return
        }
        ServiceSdkCommandV2.getUserInfo(object : UserInfoCallback {
            override fun userInfo(bean: UserInfo) {
                // The year is taken from the text before the first "-". A missing or unparsable
                // birth falls back to 2000.
                val birthYear = bean.birth?.split("-")?.getOrNull(0)?.toIntOrNull() ?: 2000
                val age = Calendar.getInstance().get(Calendar.YEAR) - birthYear
                val prefs = mapOf(
                    "height" to bean.height,
                    "weight" to bean.weight.toInt(),
                    "age" to age,
                    "gender" to bean.gender,
                    "heartRateInterval" to 10
                )
                mainHandler.post {
                    completion(Result.success(prefs))
                }
            }
        })
    }

    override fun queryRealData(completion: (Result<Map<String, Any>>) -> Unit) {
        if (!isConnected()) {
            completion(Result.failure(Exception("Ring not connected")))
            return
        }
        val once = OnceGuard<Result<Map<String, Any>>> { result ->
            mainHandler.post { completion(result) }
        }
        ServiceSdkCommandV2.getStepData(RealDataStepCallback(once, this))

        // This timeout is never removed. It can only deliver a failure if the step callback has
        // not already passed a result to the guard.
        mainHandler.postDelayed({
            once.call(Result.failure(Exception("queryRealData timed out")))
        }, 10000L)
    }

    override fun setDeviceName(name: String, completion: (Result<Boolean>) -> Unit) {
        if (!isConnected()) {
            completion(Result.failure(Exception("Ring not connected")))
            return
        }
        if (name.isEmpty()) {
            completion(Result.failure(Exception("Device name cannot be empty")))
            return
        }
        // The 18 limit counts UTF-8 bytes, not characters. Six three-byte characters already reach
        // it.
        val nameBytes = name.toByteArray(Charsets.UTF_8).take(18).toByteArray()
        ServiceSdkCommandV2.setDeviceName(nameBytes, object : ICallback {
            override fun result(r: Int) {
                // The SDK reports success as 1. Any other code maps to false.
                mainHandler.post { completion(Result.success(r == 1)) }
            }
        })
    }

    override fun fetchHealthData(
        timestamp: Long,
        completion: (Result<List<Map<String, Any>>>) -> Unit
    ) {
        if (!isConnected()) {
            completion(Result.failure(Exception("Ring not connected")))
            return
        }
        val continuation = SerialQueue.shared.captureContinuation()
        val attempt = getConnectAttempt()
        val expectedMac = connectedMac
        if (!fetchHealthDataOwnsSession(continuation, attempt, expectedMac)) {
            completion(Result.failure(SessionSupersededException()))
            return
        }
        // The diagnostic fields are read now, so the final log line describes the call that
        // started the fetch.
        val diagnosticFields = NativeCallDiagnostics.current?.diagnosticFields ?: ""
        val collected = mutableListOf<Map<String, Any>>()
        val once = OnceGuard<Result<List<Map<String, Any>>>> { result ->
            mainHandler.post {
                // On failure, collected is used only for the counts in the log; the completion
                // still receives the failure.
                val mappedSamples = result.getOrNull() ?: collected.toList()
                collected.clear()
                // The session is checked again at delivery, because the connection can change
                // between the result and this main-thread post.
                if (!fetchHealthDataOwnsSession(continuation, attempt, expectedMac)) {
                    completion(Result.failure(SessionSupersededException()))
                    return@post
                }
                // Duplicates are counted by map equality. For example, 5 records with 2 identical
                // ones give unique_count=4 and duplicate_count=1.
                val uniqueCount = mappedSamples.map { it as Any? }.toSet().size
                val outcome = if (result.isSuccess) "completed" else "failed"
                nativeLog(
                    "I",
                    "reason_code=health_batch_decoded platform=android layer=native key_kind=mapped_payload_v1 " +
                        "generation=$attempt raw_count=${mappedSamples.size} unique_count=$uniqueCount " +
                        "duplicate_count=${mappedSamples.size - uniqueCount} outcome=$outcome $diagnosticFields"
                )
                completion(result)
            }
        }
        val timeoutRunnable = Runnable {
            once.call(Result.failure(TimeoutException("Health query timed out")))
        }
        // Cancel the timeout once the batch completes.
        once.onComplete { mainHandler.removeCallbacks(timeoutRunnable) }
        mainHandler.postDelayed(timeoutRunnable, 30000L)

        try {
            ServiceSdkCommandV2.getHealthData(timestamp, object : HealthDataCallback {
                override fun onFinish(lastTimes: Long) {
                    // Posting keeps onFinish on the main looper behind any batch posts already
                    // queued by onReceive, so the batches received before it are in collected
                    // before the result is built.
                    mainHandler.post {
                        // After a timeout or a superseded failure, collected is only cleared, and
                        // the completion is not sent again.
                        if (!once.isCompleted) {
                            once.call(Result.success(collected.toList()))
                        }
                        collected.clear()
                    }
                }

                override fun onReceive(data: MutableList<HealthDataBean>) {
                    val batch = data.map { rec ->
                        mapOf<String, Any?>(
                            "timestamp" to (rec.time / 1000).toInt(),
                            "timeStr" to formatTimestamp(rec.time),
                            "dailyHeartRate" to rec.hr,
                            "hrv" to rec.hrv,
                            "spo2" to rec.bo,
                            "stress" to rec.stress,
                            "bodyTemperature" to rec.temp,
                            "environmentTemperature" to rec.envtp,
                            "steps" to rec.step.toInt(),
                            "distance" to rec.distance,
                            "calories" to rec.calorie,
                            "sosAlert" to (rec.sos > 0)
                        ) as Map<String, Any>
                    }
                    mainHandler.post {
                        if (!once.isCompleted) {
                            // Re-checking ownership on every batch stops a late batch from a
                            // previous connection being added to this fetch or raising SOS alerts;
                            // the fetch then fails as superseded.
                            if (!fetchHealthDataOwnsSession(continuation, attempt, expectedMac)) {
                                once.call(Result.failure(SessionSupersededException()))
                                collected.clear()
                                return@post
                            }
                            for (record in batch) {
                                collected.add(record)
                                // SOS alerts fire as each record is collected, before the batch
                                // finishes.
                                if (record["sosAlert"] == true) {
                                    onSOSAlert?.invoke(
                                        mapOf(
                                            "timestamp" to record.getValue("timestamp"),
                                            "timeStr" to record.getValue("timeStr"),
                                            "source" to "ble_ring"
                                        )
                                    )
                                    nativeLog("W", "SOS alert detected source=history")
                                }
                            }
                        }
                    }
                }
            })
        } catch (e: Exception) {
            // A synchronous throw from the SDK ends the fetch through the same guard, which also
            // cancels the timeout.
            once.call(Result.failure(e))
        }
    }

    private fun fetchHealthDataOwnsSession(
        continuation: () -> Boolean,
        generation: Int,
        mac: String?
    ): Boolean {
        if (!continuation() || !connectionEpoch.permits(generation) || !isConnected()) {
            return false
        }
        // Ownership needs a non-blank MAC that matches, ignoring case, both the MAC captured at
        // the start and the one the Bluetooth helper reports now. If the helper throws, it counts
        // as a mismatch.
        return !mac.isNullOrBlank() &&
            mac.equals(connectedMac, ignoreCase = true) &&
            mac.equals(
                try {
                    BtHelper.mac()
                } catch (e: Exception) {
                    null
                },
                ignoreCase = true
            )
    }

    override fun startMeasure(
        type: Int,
        completion: (Result<Map<String, Any>>) -> Unit
    ) {
        if (!isConnected()) {
            completion(Result.failure(Exception("Ring not connected")))
            return
        }
        val continuation = SerialQueue.shared.captureContinuation()
        val attempt = getConnectAttempt()
        val expectedMac = connectedMac
        if (!startMeasureOwnsSession(continuation, attempt, expectedMac)) {
            completion(Result.failure(SessionSupersededException()))
            return
        }
        val once = OnceGuard<Result<Map<String, Any>>> { result ->
            mainHandler.post {
                // The final measure result goes through startMeasureResult on the main looper with
                // the captured session values.
                startMeasureResult(completion, result, continuation, attempt, expectedMac)
            }
        }
        val timeoutRunnable = Runnable {
            once.call(Result.failure(TimeoutException("Measure timed out")))
        }
        // Cancel the timeout when the measure completes.
        once.onComplete { mainHandler.removeCallbacks(timeoutRunnable) }
        // Measurements get 60 s before the guard fails them with a timeout.
        mainHandler.postDelayed(timeoutRunnable, 60000L)

        try {
            ServiceSdkCommandV2.instantMeasurement(type, 1, InstantMeasureCallback(once, type))
        } catch (e: Exception) {
            once.call(Result.failure(e))
        }
    }

    companion object
}
