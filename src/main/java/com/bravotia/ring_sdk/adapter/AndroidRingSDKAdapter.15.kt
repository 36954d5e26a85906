package com.bravotia.ring_sdk.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.obdevex.ringsdk.ServiceSdkCommandV2
import com.obdevex.ringsdk.be.BtHelper
import com.obdevex.ringsdk.be.DeviceConfig
import com.obdevex.ringsdk.bean.EmotionModel
import com.obdevex.ringsdk.bean.EmotionRawData
import com.obdevex.ringsdk.bean.data.PpiItemBean
import com.obdevex.ringsdk.bean.device.DeviceWorkingState
import com.obdevex.ringsdk.callback.BCallback
import com.obdevex.ringsdk.callback.DeviceWorkingStateCallback
import com.bravotia.ring_sdk.utils.ConnectionEpoch
import com.bravotia.ring_sdk.utils.OnceGuard
import com.bravotia.ring_sdk.utils.PpiIntervalProtocol
import com.bravotia.ring_sdk.utils.PpiTransportUncertain
import com.bravotia.ring_sdk.utils.SerialQueue
import com.bravotia.ring_sdk.utils.SessionSupersededException
import java.util.Calendar
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

@SuppressLint("MissingPermission")
class AndroidRingSDKAdapter(private val context: Context) : RingSDKAdapter {

    internal var connectedMac: String? = null

    private var deviceWorkingStateRegistered = false

    override var onAudioRecordStatus: ((Map<String, Any>) -> Unit)? = null

    private val mainHandler = Handler(Looper.getMainLooper())

    private val connectionEpoch = ConnectionEpoch()

    private fun registerDeviceWorkingStateIfNeeded() {
        // The listener is registered at most once per adapter instance. Status events carry time
        // -1.
        if (deviceWorkingStateRegistered) return
        deviceWorkingStateRegistered = true

        ServiceSdkCommandV2.registerDeviceWorkingStateListener(
            object : DeviceWorkingStateCallback {
                override fun onState(state: DeviceWorkingState) {
                    Log.d("RingSDK.Android", "deviceWorkingState: state=${state.state}")
                    onAudioRecordStatus?.invoke(
                        mapOf("status" to state.state, "time" to -1)
                    )
                }
            }
        )
    }

    override fun startEmotionMeasurement(
        args: Map<String, Any>,
        completion: (Result<Map<String, Any>>) -> Unit
    ) {
        // These are reported asynchronously, so callers get the same main-thread delivery as the
        // supported calls.
        mainHandler.post {
            completion(Result.failure(Exception("Real-time PPI measurement is not supported on Android")))
        }
    }

    override fun stopEmotionMeasurement(completion: (Result<Boolean>) -> Unit) {
        mainHandler.post {
            completion(Result.failure(Exception("Real-time PPI measurement is not supported on Android")))
        }
    }

    override fun queryEmotionMeasureStatus(completion: (Result<Map<String, Any>>) -> Unit) {
        mainHandler.post {
            completion(Result.failure(Exception("Real-time PPI measurement is not supported on Android")))
        }
    }

    override fun fetchEmotionHistory(year: Int, month: Int, day: Int, completion: (Result<List<Map<String, Any>>>) -> Unit) {
        if (!isConnected) {
            completion(Result.failure(Exception("Ring not connected")))
            return
        }
        val cal = Calendar.getInstance()
        // Calendar months are zero-based, so month 3 becomes index 2. The end time is the last
        // millisecond of that day.
        cal.set(year, month - 1, day, 23, 59, 59)
        cal.set(Calendar.MILLISECOND, 999)
        val endTime = cal.timeInMillis

        val completionGuard = OnceGuard<Result<List<Map<String, Any>>>> { result ->
            mainHandler.post { completion(result) }
        }
        val fetchStarted = AtomicBoolean(false)
        val queueResumed = SerialQueue.shared.captureContinuation()
        val attempt = connectAttempt
        val authorityTimerRef = Ref.ObjectRef<Runnable>()

        // Whichever path completes first also cancels the pending preflight timer.
        completionGuard.onComplete {
            authorityTimerRef.element?.let { mainHandler.removeCallbacks(it) }
        }

        // Both the authority callback and the 5 s preflight timer may call this; the compareAndSet
        // makes sure the raw-data request is sent at most once, and only while the queue turn,
        // connection epoch and pending completion are all still valid.
        fun startFetch() {
            if (queueResumed() && connectionEpoch.permits(attempt) && !completionGuard.isCompleted &&
                fetchStarted.compareAndSet(false, true)
            ) {
                // The authority answer arrived in time, so the fallback timer is no longer needed.
                authorityTimerRef.element?.let { mainHandler.removeCallbacks(it) }
                ServiceSdkCommandV2.getEmotionRawData(
                    endTime,
                    0L,
                    { rawDataList ->
                        val results = rawDataList.map { data ->
                            mapOf(
                                "device" to (data.device ?: ""),
                                "datetime" to data.datetime,
                                "ppiData" to (data.ppiData ?: emptyList()).map { item ->
                                    mapOf(
                                        "timestamp" to (item.timestamp ?: ""),
                                        "ppi" to (item.ppi ?: "")
                                    )
                                }
                            )
                        }
                        completionGuard.call(Result.success(results))
                    }
                )
            }
        }

        // Fetch the raw data once the authority check has answered
        ServiceSdkCommandV2.checkDeviceEmotionAuthority(
            object : BCallback {
                override fun onAuthority(state: Int) {
                    // A late answer after a timeout or a lost queue turn is ignored.
                    if (!queueResumed() || completionGuard.isCompleted) {
                        return
                    }
                    startFetch()
                }
            }
        )

        authorityTimerRef.element = Runnable {
            if (!fetchStarted.get() && queueResumed() && !completionGuard.isCompleted) {
                nativeLog("W", "fetchEmotionHistory: emotion authority preflight timed out, proceeding")
                startFetch()
            }
        }
        // onAuthority can run before the timer is assigned, so its removeCallbacks finds nothing.
        // This check keeps the timer from being posted once the fetch has already started.
        if (!fetchStarted.get()) {
            mainHandler.postDelayed(authorityTimerRef.element!!, 5000L)
        }

        // Overall timeout: return an empty list rather than an error.
        mainHandler.postDelayed({
            // OnceGuard ignores this if data already arrived. Otherwise, after 30 s the caller
            // gets an empty list rather than an error.
            completionGuard.call(Result.success(emptyList()))
        }, 30000L)
    }

    private fun <T> ppiCommand(
        completion: (Result<T>) -> Unit,
        operation: () -> T
    ) {
        val attempt = connectAttempt
        val expectedMac = connectedMac
        val queueResumed = SerialQueue.shared.captureContinuation()
        // Exceptions are captured into the Result, and the completion is always posted to the main
        // thread.
        val result = runCatching {
            if (!ownsSession(queueResumed, attempt, expectedMac)) {
                throw SessionSupersededException()
            }
            if (ppiTransportUncertain) {
                throw PpiTransportUncertain()
            }
            try {
                // The result is discarded if the session changed while the operation ran.
                operation().also {
                    if (!ownsSession(queueResumed, attempt, expectedMac)) {
                        throw SessionSupersededException()
                    }
                }
            } catch (e: Exception) {
                if (!connectionEpoch.permits(attempt)) throw SessionSupersededException()
                // Once set, every later PPI command fails at the check above. Nothing in this
                // class clears the flag.
                ppiTransportUncertain = true
                nativeLog("W", "reason_code=ppi_transport_uncertain operation=interval recovery=reconnect_required")
                throw PpiTransportUncertain()
            }
        }
        mainHandler.post { completion(result) }
    }

    override fun getEmotionInterval(completion: (Result<Map<String, Any>>) -> Unit) {
        ppiCommand(completion) {
            PpiIntervalProtocol.read { command, prefix -> BtHelper.requestHex(command, prefix, 5000L) }
        }
    }

    override fun setEmotionInterval(minutes: Int, completion: (Result<Boolean>) -> Unit) {
        // Only these interval values are accepted. Anything else fails synchronously before any
        // Bluetooth traffic.
        if (minutes !in setOf(0, 10, 20, 30, 60)) {
            completion(Result.failure(IllegalArgumentException("Unsupported PPI interval")))
            return
        }
        ppiCommand(completion) {
            PpiIntervalProtocol.write(minutes) { command, prefix -> BtHelper.requestHex(command, prefix, 5000L) }
        }
    }

    override fun checkEmotionAuthority(completion: (Result<Boolean>) -> Unit) {
        if (!isConnected) {
            completion(Result.failure(Exception("Ring not connected")))
            return
        }

        // Return cached result if available
        cachedDeviceConfig?.let { config ->
            completion(Result.success(config.moodMonitoring > 0))
            return
        }

        val completionGuard = OnceGuard<Result<Boolean>> { result ->
            mainHandler.post { completion(result) }
        }

        ServiceSdkCommandV2.checkDeviceEmotionAuthority(
            object : BCallback {
                override fun onAuthority(state: Int) {
                    completionGuard.call(Result.success(state > 0))
                }
            }
        )

        // On timeout this reports authority as granted, not as a failure.
        mainHandler.postDelayed({
            completionGuard.call(Result.success(true))
        }, 15000L)
    }

    override fun analyzeEmotionFromPpi(rawData: List<Map<String, Any>>, completion: (Result<Map<String, Any>>) -> Unit) {
        if (!isConnected) {
            completion(Result.failure(Exception("Ring not connected")))
            return
        }
        val kotlinRawData = rawData.map { entry ->
            val ppiItems = (entry["ppiData"] as? List<*>)?.mapNotNull { item ->
                @Suppress("UNCHECKED_CAST")
                val map = item as? Map<String, Any?> ?: return@mapNotNull null
                PpiItemBean(
                    map["timestamp"]?.toString() ?: "",
                    map["ppi"]?.toString() ?: ""
                )
            } ?: emptyList()
            // An entry without a numeric datetime is sent with 0.
            EmotionRawData(
                entry["device"] as? String ?: "",
                (entry["datetime"] as? Number)?.toLong() ?: 0L,
                ppiItems.toMutableList()
            )
        }

        val completionGuard = OnceGuard<Result<Map<String, Any>>> { result ->
            mainHandler.post { completion(result) }
        }

        ServiceSdkCommandV2.getEmotionByPpi(kotlinRawData.toMutableList()) { model: EmotionModel? ->
            val emotionList = model?.data?.map { item ->
                mapOf(
                    "datetime" to item.datetime,
                    "valence" to item.valence,
                    "emotionLevel" to item.emotionLevel,
                    "stress" to item.stress,
                    "rpe" to item.rpe
                )
            } ?: emptyList()
            // A null model still yields success, with code 0, an empty message and empty data.
            val result = mapOf(
                "code" to (model?.errorCode ?: 0),
                "message" to (model?.message ?: ""),
                "data" to emotionList
            )
            completionGuard.call(Result.success(result))
        }

        mainHandler.postDelayed({
            completionGuard.call(Result.failure(Exception("analyzeEmotionFromPpi timed out")))
        }, 30000L)
    }

    /**
     * This is read and written from SDK callback threads as well as the caller's thread.
     */
    @Volatile private var ppiTransportUncertain = false

    // Known touch modes keep their code on both sides; unknown modes map to 0.
    internal fun androidTouchModeToDart(androidMode: Int): Int = when (androidMode) {
        0x00 -> 0x00
        0x01 -> 0x01
        0x02 -> 0x02
        0x03 -> 0x03
        0x04 -> 0x04
        0x05 -> 0x05
        0x06 -> 0x06
        0x07 -> 0x07
        0x08 -> 0x08
        0x09 -> 0x09
        0x11 -> 0x11
        0xA1 -> 0xA1
        else -> 0
    }

    private fun dartTouchModeToAndroid(dartMode: Int): Int = when (dartMode) {
        0x00 -> 0x00
        0x01 -> 0x01
        0x02 -> 0x02
        0x03 -> 0x03
        0x04 -> 0x04
        0x05 -> 0x05
        0x06 -> 0x06
        0x07 -> 0x07
        0x08 -> 0x08
        0x09 -> 0x09
        0x11 -> 0x11
        0xA1 -> 0xA1
        else -> 0
    }

    /**
     * Returns true only for these five state values.
     */
    internal fun isTransientGattError(state: Int): Boolean =
        state == 8 || state == 19 || state == 22 || state == 62 || state == 133

    private fun ownsSession(
        queueResumed: () -> Boolean,
        attempt: Int,
        expectedMac: String?
    ): Boolean {
        if (!queueResumed()) return false
        if (!connectionEpoch.permits(attempt)) return false
        if (!isConnected) return false
        // A blank MAC, or one that differs from the MAC captured when the command started, counts
        // as a lost session.
        if (expectedMac.isNullOrBlank() || expectedMac != connectedMac) return false
        return try {
            // The SDK may report the MAC in a different letter case. If reading it throws, the
            // session is treated as not owned.
            expectedMac.equals(BtHelper.mac(), ignoreCase = true)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Values above 10^10 are taken as milliseconds. Smaller values are seconds, so 1_000_000_000
     * becomes 1_000_000_000_000.
     */
    private fun normalizedTouchTimestamp(raw: Long): Long =
        if (raw > 10_000_000_000L) raw else raw * 1000L

    companion object {
        /**
         * This is shared by all adapter instances and read from several threads.
         */
        @JvmField
        @Volatile
        internal var cachedDeviceConfig: DeviceConfig? = null
    }
}
