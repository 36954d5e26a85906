package com.bravotia.ring_sdk.adapter

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.obdevex.be.algorithm.HealthScore
import com.obdevex.ringsdk.ServiceSdkCommandV2
import com.obdevex.ringsdk.be.DeviceManager
import com.obdevex.ringsdk.bean.HealthRecord
import com.obdevex.ringsdk.bean.SleepRecord
import com.obdevex.ringsdk.bean.SportRecord
import com.bravotia.ring_sdk.utils.ConnectionEpoch
import com.bravotia.ring_sdk.utils.OnceGuard
import java.io.File

class AndroidRingSDKAdapter : RingSDKAdapter {
    companion object {
        private const val TAG = "RingSDK.Android"
        private const val PREFS_NAME = "com.ring.sdk.pairing"
    }

    internal var appContext: Context? = null
    internal var connectedMac: String? = null
    internal var connectingIntent: Int? = null
    internal var consecutiveFailures = 0
    @Volatile
    private var initialized = false
    private var reconnectRunnable: Runnable? = null
    internal val mainHandler = Handler(Looper.getMainLooper())
    @Volatile
    internal var autoReconnectEnabled = true
    internal val connectionEpoch = ConnectionEpoch()

    override fun calculateHealthScore(
        args: Map<String, Any?>,
        completion: (Result<Map<String, Any>>) -> Unit
    ) {
        if (!isConnected()) {
            completion(Result.failure(Exception("Ring not connected")))
            return
        }

        // Once-guard: completion may be reached from the SDK callback, the
        // error path or the 30 s timeout; only the first call is delivered.
        val callCompletion = OnceGuard<Result<Map<String, Any>>> { result ->
            mainHandler.post { completion(result) }
        }

        try {
            // With no "date" in args, the current time in epoch milliseconds is used.
            val date = (args["date"] as? Number)?.toLong() ?: System.currentTimeMillis()
            // With no device connected, records are tagged with an empty device string.
            val mac = connectedMac ?: ""

            // --- healthData -> HealthRecord ---
            val healthDataMaps = args["healthData"] as? List<*>
            // Non-map entries are dropped. Missing or non-numeric fields become 0, and a missing
            // per-record date takes the request date.
            val healthDataList = healthDataMaps?.mapNotNull { item ->
                (item as? Map<*, *>)?.let { map ->
                    HealthRecord().apply {
                        device = mac
                        this.date = (map["date"] as? Number)?.toLong() ?: date
                        time = (map["time"] as? Number)?.toLong() ?: 0
                        hr = (map["hr"] as? Number)?.toInt() ?: 0
                        hrv = (map["hrv"] as? Number)?.toInt() ?: 0
                        bo = (map["bo"] as? Number)?.toInt() ?: 0
                        temp = (map["temp"] as? Number)?.toFloat() ?: 0f
                        envtp = (map["envtp"] as? Number)?.toFloat() ?: 0f
                        step = (map["step"] as? Number)?.toLong() ?: 0
                        calorie = (map["calorie"] as? Number)?.toFloat() ?: 0f
                        distance = (map["distance"] as? Number)?.toFloat() ?: 0f
                    }
                }
            } ?: emptyList()

            // --- sleepData -> SleepRecord ---
            val sleepDataMaps = args["sleepData"] as? List<*>
            val sleepDataList = sleepDataMaps?.mapNotNull { item ->
                (item as? Map<*, *>)?.let { map ->
                    SleepRecord().apply {
                        device = mac
                        this.date = (map["date"] as? Number)?.toLong() ?: date
                        sleepType = (map["sleepType"] as? Number)?.toInt() ?: 0
                        // Always 0, whatever the incoming map holds.
                        measureType = 0
                        sleepId = (map["sleepId"] as? Number)?.toLong() ?: 0
                        startTime = (map["startTime"] as? Number)?.toLong() ?: 0
                        endTime = (map["endTime"] as? Number)?.toLong() ?: 0
                        deepDuration = (map["deepDuration"] as? Number)?.toInt() ?: 0
                        lightDuration = (map["lightDuration"] as? Number)?.toInt() ?: 0
                        remDuration = (map["remDuration"] as? Number)?.toInt() ?: 0
                        awakeDuration = (map["awakeDuration"] as? Number)?.toInt() ?: 0
                        awakeTimes = (map["awakeTimes"] as? Number)?.toInt() ?: 0
                        totalDuration = (map["totalDuration"] as? Number)?.toInt() ?: 0
                    }
                }
            } ?: emptyList()

            // --- sportData -> SportRecord ---
            val sportDataMaps = args["sportData"] as? List<*>
            val sportDataList = sportDataMaps?.mapNotNull { item ->
                (item as? Map<*, *>)?.let { map ->
                    SportRecord().apply {
                        device = mac
                        this.date = (map["date"] as? Number)?.toLong() ?: date
                        sportType = (map["sportType"] as? Number)?.toInt() ?: 0
                        startTime = (map["startTime"] as? Number)?.toLong() ?: 0
                        duration = (map["duration"] as? Number)?.toLong() ?: 0
                        calorie = (map["calories"] as? Number)?.toFloat() ?: 0f
                        steps = (map["steps"] as? Number)?.toLong() ?: 0
                        distance = (map["distance"] as? Number)?.toFloat() ?: 0f
                        avgHr = (map["avgHr"] as? Number)?.toInt() ?: 0
                        maxHr = (map["maxHr"] as? Number)?.toInt() ?: 0
                        minHr = (map["minHr"] as? Number)?.toInt() ?: 0
                        // Per-sport detail samples are never passed in, so each record carries an
                        // empty list.
                        this.sportDetails = java.util.ArrayList()
                    }
                }
            } ?: emptyList()

            val mutableList = mutableListOf<HealthScore>()

            ServiceSdkCommandV2.calcuHealthAssessment(
                date,
                sleepDataList.toMutableList(),
                healthDataList.toMutableList(),
                sportDataList.toMutableList(),
                mutableList,
                CalculateHealthScoreCallback(callCompletion)
            )
        } catch (e: Exception) {
            Log.e(TAG, "calculateHealthScore failed")
            // Also catches a synchronous throw from calcuHealthAssessment. The guard keeps a later
            // SDK callback from delivering a second result.
            callCompletion.call(Result.failure(e))
        }

        // 30 s timeout — guard has committed by now if SDK already called
        // back; otherwise this fires user's callback with timeout error.
        mainHandler.postDelayed({
            callCompletion.call(Result.failure(Exception("calculateHealthScore timed out")))
        }, 30000)
    }

    override fun getSDKLogFiles(): List<String> {
        val ctx = appContext ?: return emptyList()
        // Lists only the top-level entries of this directory. A missing directory or a failed
        // listing gives an empty list.
        val logDir = File(ctx.getExternalFilesDir(null), "aizo/log")
        if (!logDir.exists()) return emptyList()
        return logDir.listFiles()?.map { it.absolutePath } ?: emptyList()
    }

    // MARK: - Device Pairing Persistence

    fun savePairedDevice(mac: String, name: String) {
        val ctx = appContext ?: return
        Log.i(TAG, "Persisting paired device: mac=[redacted] name=[redacted]")
        // apply() writes asynchronously, so a read right after this sees the in-memory value, not
        // necessarily the value on disk.
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString("paired_mac", mac)
            .putString("paired_name", name)
            .apply()
    }

    private fun clearPairedDevice() {
        val ctx = appContext ?: return
        Log.i(TAG, "Clearing persisted paired device")
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .remove("paired_mac").remove("paired_name")
            .apply()
    }

    private fun getSavedMac(): String? {
        val ctx = appContext ?: return null
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString("paired_mac", null)?.takeIf { it.isNotEmpty() }
    }

    private fun getSavedName(): String? {
        val ctx = appContext ?: return null
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString("paired_name", null)
    }

    fun saveConnectionState(state: String) {
        val ctx = appContext ?: return
        Log.d(TAG, "Persisting connection state: $state")
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString("connection_state", state)
            .apply()
    }

    private fun getSavedConnectionState(): String? {
        val ctx = appContext ?: return null
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString("connection_state", null)
    }

    // MARK: - Auto-Reconnect Logic

    fun scheduleReconnect() {
        // If a new connect is already in flight, don't overlap.
        if (connectingIntent != null && connectingIntent == connectionEpoch.currentIntent) return

        // Checked before initialization, so a disabled flag suppresses reconnects even during
        // setup.
        if (autoReconnectEnabled) {
            // fall through
        } else {
            nativeLog("D", "scheduleReconnect: skipped (autoReconnect=false)")
            return
        }

        if (!initialized) {
            nativeLog("D", "scheduleReconnect: skipped (not initialized)")
            return
        }

        val mac = connectedMac ?: getSavedMac()
        if (mac == null) {
            nativeLog("D", "scheduleReconnect: skipped (no mac)")
            return
        }

        // Defer after too many consecutive failures.
        if (consecutiveFailures >= 12) {
            nativeLog("I", "reason_code=reconnect_budget_exhausted platform=android operation=connect phase=deferred outcome=deferred generation=${getConnectAttempt()} retry_count=$consecutiveFailures")
            postState("connectFailed", "戒指暂未连接，请将戒指放在手机附近")
            return
        }

        // Keeps at most one pending reconnect, so repeated calls restart the backoff instead of
        // stacking timers.
        cancelReconnect()
        // Doubles from 10 s per consecutive failure and is capped at 60 s: 0 failures gives 10 s,
        // 1 gives 20 s, 2 gives 40 s, and 3 or more give 60 s. The budget check above keeps the
        // shift at 11 or less, so the Long cannot overflow.
        val backoffMs = (10_000L shl consecutiveFailures).coerceAtMost(60_000L)
            .coerceAtLeast(10_000L)

        nativeLog("I", "scheduleReconnect: will reconnect to [redacted] in ${backoffMs}ms (failure=#$consecutiveFailures attempt=#${getConnectAttempt()})")
        // Snapshot connectAttempt to detect staleness in the runnable
        val attemptSnapshot = getConnectAttempt()
        val targetMac = mac
        val r = Runnable {
            // Cleared first, so cancelReconnect() never removes a runnable that has already
            // started.
            reconnectRunnable = null
            // Re-check state: connect() may have been called manually during delay
            if (!autoReconnectEnabled || !initialized || getConnectAttempt() != attemptSnapshot) {
                nativeLog("D", "scheduleReconnect: runnable aborted (autoReconnect=$autoReconnectEnabled init=$initialized)")
                return@Runnable
            }
            val currentMac = connectedMac ?: getSavedMac()
            // Skips the reconnect if the target device changed or the saved pairing was cleared
            // during the delay.
            if (currentMac != targetMac) {
                nativeLog("D", "scheduleReconnect: runnable aborted (autoReconnect=$autoReconnectEnabled init=$initialized)")
                return@Runnable
            }
            // Before calling connect(), check whether the vendor SDK already
            // recovered the link on its own; if so, skip the redundant reconnect.
            val vendorAlreadyRecovered = try {
                DeviceManager.isConnect()
            } catch (_: Exception) { false }
            if (vendorAlreadyRecovered) {
                // The link is back, so the failure count restarts and the next drop begins at the
                // shortest delay.
                consecutiveFailures = 0
                nativeLog("D", "scheduleReconnect: runnable aborted (vendor SDK already recovered link)")
                return@Runnable
            }
            // Counted before connect() runs, so every executed reconnect counts as a failure until
            // success code elsewhere resets the count.
            consecutiveFailures++
            nativeLog("I", "scheduleReconnect: executing auto-reconnect to [redacted] (failure=#$consecutiveFailures)")
            connect(targetMac)
        }
        reconnectRunnable = r
        mainHandler.postDelayed(r, backoffMs)
    }

    fun cancelReconnect() {
        reconnectRunnable?.let { mainHandler.removeCallbacks(it) }
        reconnectRunnable = null
    }
}
