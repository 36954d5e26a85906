package com.bravotia.ring_sdk.adapter

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.content.BroadcastReceiver
import android.content.Context
import org.json.JSONArray
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.obdevex.aizo.sdk.callback.AizoDeviceConnectCallback
import com.obdevex.ringsdk.Constant
import com.obdevex.ringsdk.ServiceSdkCommandV2
import com.obdevex.ringsdk.be.BtHelper
import com.obdevex.ringsdk.be.DeviceConfig
import com.obdevex.ringsdk.be.DeviceManager
import com.obdevex.ringsdk.bean.OpusFileBean
import com.obdevex.ringsdk.callback.PowerStateCallback
import com.obdevex.ringsdk.callback.SmartTouchEventCallback
import com.bravotia.ring_sdk.utils.ConnectionCallbackDispatcher
import com.bravotia.ring_sdk.utils.ConnectionEpoch
import com.bravotia.ring_sdk.utils.OnceGuard
import com.bravotia.ring_sdk.utils.SerialQueue
import com.bravotia.ring_sdk.utils.VendorRequestSlot
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import com.obdevex.aizo.base.LocalSaveInfo
import com.obdevex.aizo.ble.base.BleConfig
import com.obdevex.ringsdk.base.LocalSave
import com.obdevex.ringsdk.battery.PowerState
import com.obdevex.ringsdk.bean.ExBluetoothDevice
import com.obdevex.ringsdk.bean.SmartTouchEventModel
import com.obdevex.ringsdk.callback.OnBluetoothSearchListener
import com.bravotia.ring_sdk.utils.ConnectionIdentityPolicy
import java.io.File
import android.os.SystemClock
import kotlin.concurrent.withLock
import com.obdevex.ringsdk.callback.BCallback
import com.bravotia.ring_sdk.utils.DisconnectTerminal
import com.bravotia.ring_sdk.utils.SessionSupersededException
import java.util.concurrent.TimeoutException
import android.content.Intent
import android.content.IntentFilter
import com.bravotia.ring_sdk.utils.UnbindException
import com.bravotia.ring_sdk.utils.UnbindFailure
import java.util.concurrent.TimeUnit
import com.obdevex.ringsdk.bean.HealthDataBean
import com.obdevex.ringsdk.callback.HealthDataCallback
import com.obdevex.ringsdk.callback.ICallback
import com.obdevex.ringsdk.heartrate.MeasureTimeCallback
import com.obdevex.ringsdk.heartrate.MeasureTimeData
import com.obdevex.ringsdk.userinfo.UserInfo
import com.obdevex.ringsdk.userinfo.UserInfoCallback
import com.bravotia.ring_sdk.utils.NativeCallDiagnostics
import java.util.Calendar
import com.obdevex.ringsdk.bean.SleepRecord
import com.obdevex.ringsdk.callback.SleepDataCallback
import com.bravotia.ring_sdk.utils.MeasurementStopCommand
import com.obdevex.ringsdk.bean.SportRecord
import com.obdevex.ringsdk.bean.SportStatus
import com.obdevex.ringsdk.callback.SportRecordCallback
import com.obdevex.ringsdk.callback.SportStatusCallback
import com.bravotia.ring_sdk.utils.VendorRequestPendingException
import com.obdevex.ringsdk.bean.AlarmModel
import com.obdevex.ringsdk.bean.VibrateToggleModel
import com.obdevex.ringsdk.bean.VibrateWainingModel
import com.obdevex.ringsdk.bean.VibrationModeBean
import com.obdevex.ringsdk.bean.DeviceSmartTouchMode
import com.obdevex.be.algorithm.HealthScore
import com.obdevex.ringsdk.bean.HealthRecord
import com.obdevex.ringsdk.bean.FileUploadStateBean
import com.obdevex.ringsdk.bean.VoiceRecordResultBean
import com.obdevex.ringsdk.bean.devicesetting.VoiceRecordSettingResult
import com.obdevex.ringsdk.callback.VoiceRecordCallback
import com.obdevex.ringsdk.callback.VoiceRecordParamCallback
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import android.annotation.SuppressLint
import com.obdevex.ringsdk.callback.DeviceStorageStateCallback
import com.obdevex.ringsdk.callback.OggFileCallback
import com.obdevex.ringsdk.callback.VoiceRecordSettingCallback
import kotlin.io.deleteRecursively
import kotlin.io.nameWithoutExtension
import kotlin.io.readBytes
import kotlin.io.writeBytes
import com.obdevex.ringsdk.bean.EmotionBaseModel
import com.obdevex.ringsdk.measure.ContinuousMeasureData
import com.obdevex.ringsdk.measure.ContinuousMeasureListener
import com.obdevex.ringsdk.measure.ContinuousMeasureManager
import com.obdevex.ringsdk.bean.EmotionRawData
import com.obdevex.ringsdk.bean.data.PpiItemBean
import com.obdevex.ringsdk.bean.device.DeviceWorkingState
import com.obdevex.ringsdk.callback.DeviceWorkingStateCallback
import com.bravotia.ring_sdk.utils.PpiIntervalProtocol
import com.bravotia.ring_sdk.utils.PpiTransportUncertain
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

/**
 * Android 侧 SDK 适配器，对接 eiot Ring SDK。
 * EIoT RingSDK Android implementation for the Flutter plugin.
 * Android RingSDKAdapter 实现 — 封装 ServiceSdkCommandV2
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
@SuppressLint("MissingPermission")
class AndroidRingSDKAdapter : RingSDKAdapter {

    /**
     * Constants and the DeviceConfig cache live here, so the cache, its registration flag, its
     * lock and its condition are shared by every adapter instance in the process.
     */
    companion object {
        /**
         * Tag for direct Log calls; nativeLog also writes under it, at info level, whatever level
         * string it forwards.
         */
        private const val TAG = "RingSDK.Android"
        private const val PREFS_KEY = "com.ring.sdk.userPrefs"
        private const val PREFS_PAIRING = "com.ring.sdk.pairing"
        private const val KEY_PAIRED_MAC = "paired_mac"
        private const val KEY_PAIRED_NAME = "paired_name"
        private const val KEY_CONNECTION_STATE = "connection_state"
        /**
         * Auto-reconnect backoff settings. scheduleReconnect applies the same numbers: it starts
         * at 10 s, doubles per consecutive failure up to 60 s, and stops scheduling after 12
         * failures.
         */
        private const val RECONNECT_DELAY_MS = 10_000L
        private const val RECONNECT_MAX_DELAY_MS = 60_000L
        private const val RECONNECT_MAX_ATTEMPTS = 12
        private const val PAIRING_CACHE_REPAIR_DELAY_MS = 40_000L
        /**
         * Per-address throttle for finder results; emitFinderResult drops a result from an address
         * already emitted less than 250 ms before.
         */
        private const val FINDER_MIN_EMIT_INTERVAL_MS = 250L
        private const val LINK_RSSI_POLL_INTERVAL_MS = 1200L
        /**
         * How long a connect may stay in the connecting state before
         * schedulePairingCacheRepairWatchdog inspects the link and then finishes, cleans up,
         * retries once or gives up.
         */
        private const val PAIRING_CACHE_REPAIR_TIMEOUT_MS = 40000L
        /**
         * Timeout that the alarm getters and setters race against their vendor callbacks.
         */
        private const val CALLBACK_TIMEOUT_MS = 10_000L
        /**
         * Delay before the first sport polling tick after startSportPolling.
         */
        private const val SPORT_HEARTBEAT_INTERVAL_MS = 1_000L
        /**
         * After this long without both sportStop answers, stopAndGetRecordSport completes with an
         * empty record if the session still belongs to the request.
         */
        private const val SPORT_STOP_TIMEOUT_MS = 15_000L
        /**
         * Highest alarm slot id; clampAlarmId maps larger indices down to it.
         */
        private const val ALARM_MAX_ID = 5
        /**
         * Same file name as PREFS_PAIRING. Every persistence helper below uses this one, so the
         * paired MAC, the paired name and the last connection state share one SharedPreferences
         * file.
         */
        private const val PREFS_NAME = "com.ring.sdk.pairing"

        /**
         * Held in the companion object, so every adapter instance sees the same last accepted
         * config.
         * Guarded by deviceConfigLock; waiters use deviceConfigCondition.
         * DeviceConfig 回调中缓存的功能配置，用于 getFeatures() 直接返回。
         * This is shared by all adapter instances and read from several threads.
         */
        @JvmField
        @Volatile
        internal var cachedDeviceConfig: DeviceConfig? = null

        /**
         * Checked once without the lock for the fast path and again inside synchronized in
         * ensureDeviceConfigCallbackRegistered. It is volatile so a write made under the lock is
         * seen by the unlocked read on another thread.
         */
        @Volatile
        private var deviceConfigCallbackRegistered = false

        // Lock + Condition：getFeatures 在无缓存时等待 DeviceConfig 回调
        val deviceConfigLock = ReentrantLock()

        /** 设备配置到达时通知等待方 */
        private val deviceConfigCondition: Condition = deviceConfigLock.newCondition()

		// True while the captured connection still owns the ring session for the given MAC.
		internal fun requestNotificationVibrationOwnsSession(
			adapter: AndroidRingSDKAdapter,
			sessionToken: Int,
			macAddress: String?
		): Boolean = adapter.initialized &&
			adapter.autoReconnectEnabled &&
			adapter.isConnected() &&
			adapter.connectionEpoch.permits(sessionToken) &&
			!macAddress.isNullOrBlank() &&
			macAddress == adapter.connectedMac &&
			macAddress.equals(
				try { BtHelper.mac() } catch (_: Exception) { null },
				ignoreCase = true
			)
    }

    /**
     * Handler on the main looper: completions are posted here and timeouts are scheduled here.
     * Every completion is posted to the main looper, so callers always get results on the main
     * thread, even when SDK callbacks arrive on another thread.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Set true only as the last step of initialize, after the identity check. If setBtParm rejects
     * the identity, the exception leaves this false, so a later initialize runs the whole setup
     * again. Delayed runnables and ownership checks treat false as a signal to stand down.
     */
    @Volatile
    private var initialized = false
    /**
     * Last state name posted to the caller. connectionState reports it, and initialize restores it
     * from preferences when a link already exists. connectInternal re-posts it instead of
     * "connected" when it is authSuccess or authBound.
     */
    internal var lastStateName: String = "disconnected"
    /**
     * Cleared by disconnect, unbind and a successful factory reset or unbind; set again by
     * connectInternal and cleanupTimedOutConnection. Every delayed connect, reconnect and watchdog
     * runnable reads it before acting, so a runnable that was not cancelled still does nothing
     * once this is false.
     */
    @Volatile
    internal var autoReconnectEnabled = true

    /**
     * Application context saved by initialize. Before initialize it is null, and the preference
     * helpers, scans and bond helpers return early or skip their work.
     */
    @SuppressLint("StaticFieldLeak")
    internal var appContext: Context? = null
    // Connection bookkeeping
    internal var connectedMac: String? = null
    /**
     * Intent of the connect currently in flight, or null once it resolves. connectInternal drops a
     * second connect to the same MAC while this equals connectionEpoch.currentIntent, and
     * scheduleReconnect will not overlap it. The delayed connect and the watchdog require it to
     * still match the intent they captured.
     */
    internal var connectingIntent: Int? = null
    /**
     * Counts auto-reconnects that actually called connect; scheduleReconnect derives its backoff
     * from it and gives up at 12. It returns to 0 on a user disconnect, on a connect that finds
     * the link already up, and when a reconnect runnable sees that the vendor link has recovered.
     */
    internal var consecutiveFailures = 0
    // Current sport tracking
    internal var currentSportId = 0L
    /**
     * Paired with currentSportId, which startSport sets to the wall-clock milliseconds at start;
     * an id of 0 means no sport. Together they identify the sport that pause, resume, stop and
     * abandon address. querySportStatus overwrites this type from the ring and clears both fields
     * when the ring reports type 0.
     */
    internal var currentSportType = 0
    /** vendor bridge cleanup has not been positively confirmed for the active session. */
    internal var vendorCleanupRequired = false
    /**
     * Set the first time fetchAudioFiles registers the working-state listener; nothing here clears
     * it, so the listener is added once per adapter.
     */
    private var deviceWorkingStateRegistered = false
    /**
     * Incremented per getBattery request on the main looper; it only labels diagnostic log lines.
     */
    private var batteryRequestSequence = 0L

    /**
     * The long-lived battery push listener installed by initialize. Its result() compares itself
     * with this field, so once a later initialize swaps or clears the field, pushes still arriving
     * at the old object are ignored.
     */
    @Volatile
    private var batteryListener: PowerStateCallback? = null

    /**
     * Touch push listener from initialize, replaced and identity-checked the same way as
     * batteryListener.
     */
    @Volatile
    private var touchEventCallback: SmartTouchEventCallback? = null

    // Callbacks
    override var onConnectionStateChanged: ((Map<String, Any?>) -> Unit)? = null

    /**
     * Receives one-element lists from the vendor search, the finder scan, the link RSSI probe and
     * reportBondedConnectedRings; every producer in this class posts it to the main looper.
     */
    override var onScanResult: ((List<Map<String, Any?>>) -> Unit)? = null

    /**
     * Push updates use the keys level and chargingState and carry the raw workingMode, while
     * getBattery answers with batteryLevel and a boolean isCharging.
     */
    override var onBatteryUpdated: ((Map<String, Any?>) -> Unit)? = null

    /**
     * startMeasure forwards a result here only when its map has success == true and the session
     * check passed.
     */
    override var onMeasureResult: ((Map<String, Any?>) -> Unit)? = null

    override var onSportRealTimeData: ((Map<String, Any?>) -> Unit)? = null

    /**
     * Called once per SmartTouchEventModel in a push; gesture and gestureType hold the same name.
     */
    override var onTouchEvent: ((Map<String, Any?>) -> Unit)? = null

    /**
     * Raised by fetchHealthData for each history record with sos > 0, as the batch is collected
     * and before the batch completes.
     */
    override var onSOSAlert: ((Map<String, Any?>) -> Unit)? = null

    /**
     * Gets every nativeLog message with its level on the main thread; direct Log calls in this
     * class do not reach it.
     */
    override var onLogMessage: ((String, String) -> Unit)? = null

    /**
     * Called from the device working-state listener with time fixed at -1; it is invoked inside
     * the vendor callback itself, not through mainHandler.
     */
    override var onAudioRecordStatus: ((Map<String, Any?>) -> Unit)? = null

    /**
     * fetchAudioFiles reports per-file progress here with status 6, invoked directly inside the
     * vendor callback.
     */
    override var onAudioReceiveProgress: ((Map<String, Any?>) -> Unit)? = null

    /**
     * fetchAudioFiles reports start (1 on success, 2 otherwise) and finish (4 on success, 2
     * otherwise) here, invoked directly inside the vendor callback.
     */
    override var onAudioReceiveCompletion: ((Map<String, Any?>) -> Unit)? = null

    /**
     * Receives the features map each time a DeviceConfig from the current peer is accepted into
     * the cache.
     */
    override var onDeviceFeaturesChanged: ((Map<String, Any?>) -> Unit)? = null

    /**
     * Receives each PPI frame of a running emotion measurement on the main thread.
     */
    override var onEmotionRealTimeData: ((Map<String, Any?>) -> Unit)? = null

    /**
     * Source of the attempt and intent numbers that stale callbacks and runnables are compared
     * against. connectInternal advances it; disconnect, unbind and cleanupTimedOutConnection
     * revoke it; Bluetooth turning off reports a link loss to it.
     */
    internal val connectionEpoch = ConnectionEpoch()
    /**
     * Captured by most requests at call time and compared later, so work started under one attempt
     * cannot deliver into another.
     */
    internal val connectAttempt: Int get() = connectionEpoch.current
    /**
     * Runs actions on the main looper keyed by connectAttempt and logs when a captured attempt has
     * been superseded; DeviceConfig delivery and getFeatures replies go through it.
     */
    internal val callbackDispatcher = ConnectionCallbackDispatcher(
        { connectAttempt },
        { action -> mainHandler.post { action() } },
        { nativeLog("D", "callback ignored reason=callback_attempt_superseded") },
    )
    /**
     * Same shape as callbackDispatcher, but keyed by connectionEpoch.currentIntent instead of the
     * attempt.
     */
    internal val lifecycleDispatcher = ConnectionCallbackDispatcher(
        { connectionEpoch.currentIntent },
        { action -> mainHandler.post { action() } },
        { nativeLog("D", "callback ignored reason=callback_attempt_superseded") },
    )
    /**
     * Set when a PPI interval command fails in flight, or by invalidatePpiTransport. While it is
     * set, ppiCommand refuses work, SerialQueue admissions fail and connectionState reports
     * requiresPpiRecovery. Only a disconnect whose teardown reports success clears it.
     */
    @Volatile
    private var ppiTransportUncertain = false
    override val requiresPpiRecovery: Boolean
        get() = ppiTransportUncertain
    override fun invalidatePpiTransport() {
        ppiTransportUncertain = true
    }
    /**
     * Admission rule for the shared serial queue: the adapter must be initialized, the PPI
     * transport must not be in doubt, and the attempt captured at enqueue must still be permitted
     * by connectionEpoch when the check runs.
     */
    private fun isAdmissible(intent: Int): Boolean =
        initialized && connectionEpoch.permits(intent) && !ppiTransportUncertain

    /**
     * Installs the admission factory on the shared queue at construction. The factory is called
     * per enqueue, and the closure it returns is evaluated later against the attempt captured at
     * that time.
     */
    init {
        // 串行队列按入队时的连接尝试决定是否放行
        SerialQueue.shared.setAdmissionFactory {
            val admissionAttempt = connectAttempt
            // The closure reads the attempt captured above, not the live value, when the queue
            // later asks whether the job may run.
            val admission: () -> Boolean = { isAdmissible(admissionAttempt) }
            admission
        }
    }

    /**
     * Holds at most one in-flight sport status query; querySportStatus fails fast with
     * VendorRequestPendingException while another request still holds it.
     */
    private val sportQuerySlot = VendorRequestSlot()

    /**
     * Every address reported during the current finder scan, target or not; cleared when a finder
     * scan starts or stops.
     */
    private val finderSeenAddrs: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    /**
     * Last emit time per address, in elapsedRealtime milliseconds, used for the 250 ms throttle.
     */
    private val finderLastEmitAt = ConcurrentHashMap<String, Long>()
    /**
     * Scanner and callback of the running finder scan, kept so stopFinderScan stops exactly the
     * scan that was started. A null callback also tells the diagnostic runnable that the scan has
     * ended.
     */
    private var finderScanner: BluetoothLeScanner? = null
    private var finderScanCallback: ScanCallback? = null
    /**
     * Normalized target address (uppercase, separators removed), or null to report every device.
     */
    private var finderTargetMac: String? = null
    /**
     * Set once an advertisement from the target arrives; read by the 10 s diagnostic log.
     */
    @Volatile private var finderTargetSeen: Boolean = false
    private var finderDiagnosticRunnable: Runnable? = null
    private var linkRssiPoll: Runnable? = null
    private var linkRssiCallback: BluetoothGattCallback? = null
    /**
     * The probe's own GATT client to the finder target, separate from the vendor link.
     */
    internal var linkRssiGatt: BluetoothGatt? = null
    /**
     * Incremented on every probe start and stop. Probe callbacks and poll runnables are built with
     * the generation current at their creation, so ones from an earlier probe carry a smaller
     * number. Example: at generation 4, the stop inside a new start makes it 5 and the new probe
     * gets 6.
     */
    internal var linkRssiGeneration: Int = 0

    // Bluetooth adapter state change receiver
    private var btStateReceiver: BroadcastReceiver? = null
    /**
     * Pending 3 s reconnect scheduled when Bluetooth turns on; cancelled when Bluetooth turns off
     * and when the receiver is unregistered.
     */
    private var btOnReconnectRunnable: Runnable? = null
    /**
     * One slot for both the backoff reconnect and the post-restart reconnect, so cancelReconnect
     * cancels whichever is pending.
     */
    private var reconnectRunnable: Runnable? = null
    /**
     * Intent of a cleanupTimedOutConnection still waiting for its disconnect. While it equals the
     * current intent and auto-reconnect is on, connectInternal defers instead of connecting. The
     * cleanup reply, disconnect, unbind and Bluetooth off clear it.
     */
    private var recoveryCleanupIntent: Int? = null
    /**
     * True once this adapter has paused the vendor's own reconnect retries. From then on
     * connectAfterDelay always issues its own vendor connect instead of adopting a vendor attempt
     * to the same MAC.
     */
    private var vendorRetriesOwned = false
    /**
     * Slot shared by connectAfterDelay and the finishPairingCacheRepair retry, so
     * cancelPendingConnect removes either one.
     */
    private var pendingConnectRunnable: Runnable? = null
    /**
     * Pending 40 s watchdog for the in-flight connect.
     */
    private var pairingCacheRepairRunnable: Runnable? = null
    /**
     * Bond-state receiver that connectInternal registers for the connecting MAC; removed when the
     * connect resolves or recovery starts.
     */
    private var staleBondReceiver: BroadcastReceiver? = null
    /**
     * A MAC requested by connect while cleanup was running, kept only when it differs from
     * connectedMac. A confirmed cleanup connects to it instead of running its own onClean
     * continuation.
     */
    private var pendingRecoveryMac: String? = null
    /** 已做过一次修复-重连的 MAC */
    internal var pairingCacheRepairTriedMac: String? = null
    // 内部连接回调引用
    internal var connectCallback: AizoDeviceConnectCallback = createConnectCallback(connectionEpoch.currentIntent)

    /** 运动数据轮询任务引用 */
    @Volatile
    internal var sportPollingRunnable: Runnable? = null

    /** 待处理的电量查询 Result 集合 */
    private val pendingBatteryQueries: MutableSet<OnceGuard<Result<Map<String, Any?>>>> = mutableSetOf()

    // Received opus files, keyed by file name
    private val opusFileBeanCache: MutableMap<String, OpusFileBean> = java.util.concurrent.ConcurrentHashMap()

    /** 写入系统日志，并在主线程转发给上层日志回调 */
    internal fun nativeLog(level: String, msg: String) {
        // Always logs at info level to logcat; the level string is only passed on to onLogMessage.
        Log.i(TAG, msg)
        mainHandler.post {
            onLogMessage?.invoke(level, msg)
        }
    }

    /** 原始触摸码转手势名 */
    private fun touchGestureName(rawCode: Int): String = when (rawCode) {
        // Codes outside the six listed become unknown_<code>; for example, 300 gives
        // "unknown_300". Unmapped gestures therefore still reach the caller with their raw value.
        257 -> "singleTap"
        258 -> "doubleTap"
        259 -> "longPress"
        260 -> "slideUp"
        261 -> "slideDown"
        262 -> "release"
        else -> "unknown_$rawCode"
    }

    /**
     * Double-checked registration: the volatile read skips the monitor on later calls, and the
     * repeat check inside synchronized stops two first callers on this adapter from both adding
     * the vendor callback.
     */
    private fun ensureDeviceConfigCallbackRegistered() {
        if (deviceConfigCallbackRegistered) return

        synchronized(this) {
            if (deviceConfigCallbackRegistered) return

            val adapterRef = this
            // The MAC read on arrival is compared again, together with the live vendor MAC and
            // connectedMac, when the dispatched action runs. A config that arrives from one peer
            // and would be applied after a switch to another is dropped.
            ServiceSdkCommandV2.addDeviceConfigCallback { bean ->
                val connectAttempt = adapterRef.connectAttempt
                // A throwing BtHelper.mac() gives null, which the blank check in the predicate
                // rejects.
                val connectedMac = try {
                    BtHelper.mac()
                } catch (_: Exception) {
                    null
                }
                // The dispatcher compares the captured attempt with connectAttempt and evaluates
                // the predicate on the main looper. The cache is written and the features pushed
                // only when both pass.
                adapterRef.callbackDispatcher.post(
                    connectAttempt,
                    {
                        adapterRef.initialized &&
                            adapterRef.isConnected() &&
                            !connectedMac.isNullOrBlank() &&
                            connectedMac.equals(adapterRef.connectedMac, ignoreCase = true) &&
                            connectedMac.equals(
                                try {
                                    BtHelper.mac()
                                } catch (_: Exception) {
                                    null
                                },
                                ignoreCase = true,
                            )
                    },
                ) {
                    // Writing and signalling under deviceConfigLock wakes any getFeatures thread
                    // blocked in await, which then reads this bean. The features callback runs
                    // after the lock is released.
                    deviceConfigLock.lock()
                    try {
                        cachedDeviceConfig = bean
                        deviceConfigCondition.signalAll()
                    } finally {
                        deviceConfigLock.unlock()
                    }
                    adapterRef.nativeLog(
                        "D",
                        "DeviceConfig accepted reason=config_peer_current attempt=$connectAttempt",
                    )
                    adapterRef.onDeviceFeaturesChanged?.invoke(buildFeaturesMap(bean))
                }
            }
            // Set only after addDeviceConfigCallback returns, so if the call throws the flag stays
            // false and the next call tries again.
            deviceConfigCallbackRegistered = true
            Log.d(TAG, "DeviceConfig callback registered")
        }
    }

    /**
     * The same map serves getFeatures replies and onDeviceFeaturesChanged pushes, so both carry
     * identical keys; mcMeasurement and bloodPressure both come from bloodPressureMonitoring.
     */
    private fun buildFeaturesMap(bean: DeviceConfig): Map<String, Any> = mapOf(
        "touchSwitch" to bean.isTouchSet,
        "hrMeasurement" to bean.heartRateMonitoring,
        "sleepMeasurement" to bean.sleepMonitoring,
        "bloodOxygenMeasurement" to bean.bloodOxygenMonitoring,
        "bodyTempMeasurement" to bean.temperatureMonitoring,
        "ecgMeasurement" to bean.ecgMonitoring,
        "stress" to bean.pressureMonitoring,
        "sos" to bean.supportSos,
        "sosTriggerMode" to bean.sosTriggerMode,
        "gestureWakeup" to bean.supportWakeupByGesture,
        "vibration" to bean.vibrate,
        "emotion" to bean.moodMonitoring,
        "glucose" to bean.bloodSugarMonitoring,
        "mcMeasurement" to bean.bloodPressureMonitoring,
        "bloodPressure" to bean.bloodPressureMonitoring,
        "messageNotice" to bean.msgNotify,
        "isHeartRateSupport" to bean.isHeartRateSupport,
        "sportVersion" to bean.sportVersion,
        "careUser" to bean.careReminder,
        "uvSupported" to bean.supportUltraviolet,
        "record" to bean.supportVoiceRecord,
    )

    /**
     * Vendor link state. An exception counts as not connected, so every guard built on this check
     * fails closed.
     */
    override fun isConnected(): Boolean {
        return try {
            DeviceManager.isConnect()
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Each new connect intent gets its own callback object bound to that intent; connectInternal
     * creates it after the epoch advances.
     */
    private fun createConnectCallback(intent: Int): AizoDeviceConnectCallback = AizoConnectCallback(intent, this)

    // MARK: - Public API

    override fun initialize(
        context: Context,
        region: Int,
        appId: String,
        version: String,
        country: String,
        language: String,
        debugging: Boolean,
        authKey: String
    ) {
        // A second initialize is ignored entirely, even with a different region, appId or authKey.
        if (initialized) {
            nativeLog("D", "SDK already initialized, skipping")
            return
        }

        appContext = context.applicationContext
        // The vendor init takes an Application, so the application context is cast to one.
        val application = context.applicationContext as Application

        nativeLog("I", "Initializing SDK: region=$region, appId=$appId, version=$version")

        // Vendor log files go to a log subdirectory of the app's external files dir;
        // getSDKLogFiles lists the same directory.
        val logDir = File(application.getExternalFilesDir(null), "aizo/log")
        if (!logDir.exists()) logDir.mkdirs()
        BleConfig.setLogcatPath(logDir.absolutePath)
        nativeLog("I", "SDK log path set to: ${logDir.absolutePath}")

        // The DeviceConfig callback is registered right after init, so a config sent during the
        // first connection reaches the cache.
        ServiceSdkCommandV2.init(
            application,
            region,
            version,
            appId,
            appId,
            country,
            language,
            debugging = debugging
        )
        ensureDeviceConfigCallbackRegistered()

        // A listener left by an earlier initialize that threw is unregistered, and the field
        // cleared, before the new one is installed.
        batteryListener?.let {
            ServiceSdkCommandV2.unregisterPowerStateListener(it)
        }
        batteryListener = null

        touchEventCallback?.let {
            ServiceSdkCommandV2.removeSmartTouchEventListener(it)
        }
        touchEventCallback = null

        // The MAC and the attempt are captured when a push arrives and rechecked on the main
        // looper, so a push that lands across a reconnect to another ring is dropped.
        val callback = object : PowerStateCallback {
            override fun result(bean: PowerState) {
                if (batteryListener !== this) return
                val epoch = connectAttempt
                val targetMac = connectedMac
                val payload = mapOf(
                    "level" to bean.electricity,
                    "chargingState" to bean.workingMode
                )
                mainHandler.post {
                    // The listener identity and the epoch are both checked again after the hop,
                    // since initialize or connect may have run in between.
                    if (batteryListener !== this || !connectionEpoch.permits(epoch)) return@post
                    if (targetMac.isNullOrBlank() || !targetMac.equals(connectedMac, ignoreCase = true)) return@post
                    onBatteryUpdated?.invoke(payload)
                }
            }
        }
        batteryListener = callback
        ServiceSdkCommandV2.registerPowerStateListener(callback)

        // Each event is logged and posted separately; the identity check inside the post drops
        // events queued before the listener was replaced.
        val touchCallback = object : SmartTouchEventCallback {
            override fun onSmartTouchEvent(values: List<SmartTouchEventModel>) {
                if (touchEventCallback !== this) return
                values.forEach { event ->
                    val gesture = touchGestureName(event.event)
                    val timestamp = normalizedTouchTimestamp(event.time)
                    val payload = mapOf(
                        "gesture" to gesture,
                        "gestureType" to gesture,
                        "rawCode" to event.event,
                        "timestamp" to timestamp
                    )
                    nativeLog("I", "touchEvent: raw=${event.event} gesture=$gesture timestamp=$timestamp")
                    mainHandler.post {
                        if (touchEventCallback === this) onTouchEvent?.invoke(payload)
                    }
                }
            }
        }
        touchEventCallback = touchCallback
        ServiceSdkCommandV2.addSmartTouchEventListener(touchCallback)

        // ConnectionIdentityPolicy decides whether authKey should replace the connect identity,
        // and is told whether a saved pairing or a live link exists. A replacement that the vendor
        // rejects aborts initialize before initialized is set.
        val identityDecision = ConnectionIdentityPolicy.select(
            requested = authKey,
            serverIdentity = LocalSave.btConnectId,
            transportIdentity = LocalSaveInfo.appId,
            hasBindingOrConnection = !getSavedMac().isNullOrEmpty() || isConnected()
        )
            identityDecision.replacement?.let { replacement ->
            val accepted = ServiceSdkCommandV2.setBtParm(replacement)
            if (!accepted) {
                nativeLog("W", "reason_code=bt_identity_set_rejected operation=initialize")
                throw IllegalStateException("bt_identity_set_rejected")
            }
        }
        nativeLog("I", "reason_code=${identityDecision.reason} operation=initialize")

        // Registered before auto-connect so that a Bluetooth off or on during startup is already
        // observed.
        registerBtStateReceiver()

        val savedMac = getSavedMac()
        val savedState = getSavedConnectionState()
        val systemConnected = isConnected()

        // With a saved pairing, either the live link's state is restored or a connect is
        // scheduled; without one, only the state name is set.
        if (!savedMac.isNullOrEmpty()) {
            nativeLog("I", "Found saved paired device: [redacted], auto-connecting...")
            connectedMac = savedMac

            // When the vendor already reports a link, the persisted state name is replayed, or
            // "connected" if none was saved, and no connect is started.
            if (systemConnected) {
                val restoredState = savedState ?: "connected"
                lastStateName = restoredState
                Log.i("RingSDK.Android", "Native connected, restored state: $restoredState")
                postState(restoredState)
            } else {
                lastStateName = "disconnected"
                saveConnectionState("disconnected")
                Log.i("RingSDK.Android", "Native not connected, auto-connecting...")
                val epoch = connectAttempt
                // The 500 ms delayed connect rechecks initialized, auto-reconnect, the attempt,
                // the MAC and the link, so a connect or disconnect issued in the meantime wins.
                mainHandler.postDelayed({
                    if (initialized && autoReconnectEnabled && connectAttempt == epoch && connectedMac == savedMac && !isConnected()) {
                        connect(savedMac)
                    }
                }, 500)
            }
        } else {
            lastStateName = if (systemConnected) "connected" else "disconnected"
        }

        // Set last, after the listeners, the identity and the receiver are in place.
        initialized = true
        nativeLog("I", "SDK initialized successfully")
    }

    /**
     * Returns the vendor's acceptance unchanged; unlike initialize, a rejection here is neither
     * logged nor thrown.
     */
    override fun setBtConnectId(connectId: String): Boolean {
        return ServiceSdkCommandV2.setBtParm(connectId)
    }

    override fun startScan(finderMode: Boolean) {
        startScan(finderMode, null)
    }

    /**
     * Throws instead of reporting when BLE is absent, no adapter exists or Bluetooth is off. With
     * no appContext the check is skipped and the vendor search is still tried.
     */
    override fun startScan(finderMode: Boolean, targetMac: String?) {
        val ctx = appContext
        if (ctx != null) {
            val manager = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            val adapter = manager?.adapter
            val hasBle = ctx.packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE)
            Log.w("RingSDK.Android", "startScan: hasBLE=$hasBle, adapter=${adapter != null}, enabled=${adapter?.isEnabled}, state=${adapter?.state}")
            if (!hasBle || adapter == null || !adapter.isEnabled) {
                throw IllegalStateException("Bluetooth adapter is not ready for BLE scan")
            }
        }
        // Finder mode uses the platform scanner directly instead of the vendor search.
        if (finderMode) {
            startFinderScan(targetMac)
            return
        }
        // A normal scan stops any finder scan, then reports bonded rings the system already knows,
        // including connected ones and residual bonds, before the vendor search starts.
        stopFinderScan()
        reportBondedConnectedRings()
        nativeLog("I", "startScan: calling searchBtDevice, onScanResult=${onScanResult != null}")
        ServiceSdkCommandV2.searchBtDevice(
            lis = object : OnBluetoothSearchListener {
                override fun start() {
                    Log.w("RingSDK.Android", "Scan callback: START")
                }

                override fun end() {
                    Log.w("RingSDK.Android", "Scan callback: END")
                }

                // Each found device is posted as its own one-element list; rssi is 0 when the
                // vendor result has no scanResult.
                override fun search(bluetoothDevice: ExBluetoothDevice) {
                    Log.w("RingSDK.Android", "Scan callback: FOUND device name=[redacted] mac=[redacted]")
                    val deviceInfo = mapOf<String, Any>(
                        "name" to (bluetoothDevice.name ?: ""),
                        "macAddress" to (bluetoothDevice.address ?: ""),
                        "rssi" to (bluetoothDevice.scanResult?.rssi ?: 0)
                    )
                    mainHandler.post {
                        onScanResult?.invoke(listOf(deviceInfo))
                    }
                }
            }
        )
    }

    /**
     * Low latency, every match, aggressive matching and no batching, so each advertisement of the
     * target keeps producing a fresh RSSI.
     */
    private fun startFinderScan(targetMac: String?) {
        stopFinderScan()
        val appContext = this.appContext
        val manager = appContext?.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val scanner = manager?.adapter?.bluetoothLeScanner
            ?: throw IllegalStateException("Bluetooth LE scanner is not available")
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
            .setReportDelay(0L)
            .build()
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                emitFinderResult(result)
            }

            override fun onBatchScanResults(results: MutableList<ScanResult>?) {
                results?.forEach { emitFinderResult(it) }
            }

            override fun onScanFailed(errorCode: Int) {
                nativeLog("W", "finder scan failed: errorCode=$errorCode")
            }
        }
        // State is reset before startScan so the first callbacks of the new scan see an empty
        // throttle map and the new target.
        finderLastEmitAt.clear()
        finderSeenAddrs.clear()
        // For example, "aa:bb:cc:dd:ee:ff" normalizes to "AABBCCDDEEFF". An input that normalizes
        // to an empty string becomes null, which scans for any device.
        finderTargetMac = targetMac?.let(::normalizeMac)?.takeIf { it.isNotEmpty() }
        finderTargetSeen = false
        finderScanner = scanner
        finderScanCallback = callback
        // ScanFilter needs the colon form, so a 12-character normalized address is rebuilt:
        // "AABBCCDDEEFF" becomes "AA:BB:CC:DD:EE:FF". Other lengths go in unchanged, and
        // setDeviceAddress throws IllegalArgumentException for them before the scan starts. With
        // no target, filters stays null and every device is reported.
        val filters = finderTargetMac?.let { normalized ->
            val address = if (normalized.length == 12) {
                normalized.chunked(2).joinToString(":")
            } else {
                normalized
            }
            listOf(ScanFilter.Builder().setDeviceAddress(address).build())
        }
        try {
            scanner.startScan(filters, settings, callback)
            nativeLog("I", "startScan: finder raw scan started target=${if (finderTargetMac == null) "any" else "set"}")
        } catch (error: Exception) {
            finderScanner = null
            finderScanCallback = null
            throw IllegalStateException("Finder scan could not start: ${error.message}")
        }
        // Diagnostics and the RSSI probe start only after the scan has started; with no target
        // both return without doing anything.
        startFinderDiagnostics()
        startLinkRssiProbe(finderTargetMac)
    }

    /**
     * Opens its own GATT client to the finder target so RSSI can also be read over a link; those
     * results are tagged fromConnectedLink.
     */
    private fun startLinkRssiProbe(mac: String?) {
        // Any previous probe is stopped first, even when the new one is then skipped.
        stopLinkRssiProbe()
        if (mac.isNullOrBlank()) {
            nativeLog("D", "link rssi probe: skipped no_target")
            return
        }
        val appContext = this.appContext
        val manager = appContext?.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter = manager?.adapter
        if (adapter == null) {
            nativeLog("W", "link rssi probe: skipped no_adapter")
            return
        }
        val device = try {
            // Same colon rebuild as the scan filter. getRemoteDevice throws
            // IllegalArgumentException for a malformed address, which is caught and logged as
            // invalid_mac.
            val address = if (mac.length == 12) mac.chunked(2).joinToString(":") else mac
            adapter.getRemoteDevice(address)
        } catch (_: IllegalArgumentException) {
            null
        }
        if (device == null) {
            nativeLog("W", "link rssi probe: skipped invalid_mac")
            return
        }
        // stopLinkRssiProbe above has already incremented the counter, so each start moves it by
        // two in total.
        val generation = linkRssiGeneration + 1
        linkRssiGeneration = generation
        val callback = LinkRssiProbeCallback(generation, this)
        linkRssiCallback = callback
        linkRssiGatt = try {
            // Uses autoConnect false and TRANSPORT_LE. A throw leaves linkRssiGatt null, and then
            // no polling is scheduled.
            device.connectGatt(appContext, false, callback, BluetoothDevice.TRANSPORT_LE)
        } catch (error: Throwable) {
            nativeLog("W", "link rssi probe: connect failed ${error.javaClass.simpleName}")
            null
        }
        nativeLog("I", "link rssi probe: started gatt=${if (linkRssiGatt == null) "null" else "created"}")
        linkRssiGatt?.let { startLinkRssiPolling(generation) }
    }

    /**
     * Replaces any earlier poll; the first run comes 150 ms later.
     */
    internal fun startLinkRssiPolling(generation: Int) {
        stopLinkRssiPolling()
        val runnable = LinkRssiPollingRunnable(generation, this)
        linkRssiPoll = runnable
        mainHandler.postDelayed(runnable, 150)
    }

    internal fun stopLinkRssiPolling() {
        linkRssiPoll?.let(mainHandler::removeCallbacks)
        linkRssiPoll = null
    }

    /**
     * The generation is bumped before teardown so that callbacks from the closing client carry an
     * old number. disconnect and close are guarded separately, so a throw from one still lets the
     * other run.
     */
    private fun stopLinkRssiProbe() {
        linkRssiGeneration += 1
        stopLinkRssiPolling()
        val gatt = linkRssiGatt
        linkRssiGatt = null
        linkRssiCallback = null
        gatt?.let {
            try {
                it.disconnect()
            } catch (_: Exception) {
            }
            try {
                it.close()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Reports under finderTargetMac, the normalized form without colons, whereas advertisement
     * results carry the platform address. Nothing is sent when no target is set.
     */
    internal fun emitLinkRssi(rssi: Int) {
        val macAddress = finderTargetMac ?: return
        val payload = mapOf<String, Any>(
            "name" to "",
            "macAddress" to macAddress,
            "rssi" to rssi,
            "fromConnectedLink" to true
        )
        mainHandler.post {
            onScanResult?.invoke(listOf(payload))
        }
    }

    private fun startFinderDiagnostics() {
        finderDiagnosticRunnable?.let(mainHandler::removeCallbacks)
        if (finderTargetMac == null) return
        val runnable = object : Runnable {
            override fun run() {
                if (finderScanCallback == null) {
                    return
                }
                nativeLog("I", "finder scan: advertisements=${if (finderTargetSeen) "seen" else "none"}")
            }
        }
        finderDiagnosticRunnable = runnable
        mainHandler.postDelayed(runnable, 10_000)
    }

    private fun stopFinderDiagnostics() {
        val runnable = finderDiagnosticRunnable
        if (runnable != null) mainHandler.removeCallbacks(runnable)
        finderDiagnosticRunnable = null
    }

    /**
     * Uppercases, then drops everything outside 0-9 and A-Z: "aa:bb-cc" becomes "AABBCC". Letters
     * past F survive, so the result is not guaranteed to be hex.
     */
    private fun normalizeMac(value: String): String {
        return value.uppercase().replace(Regex("""[^0-9A-Z]"""), "")
    }

    private fun emitFinderResult(result: ScanResult?) {
        if (result == null) return
        val dev = result.device ?: return
        // The address is recorded before target filtering, so finderSeenAddrs holds every
        // advertiser. A SecurityException while reading it drops the result.
        val addr = try { dev.address } catch (_: SecurityException) { null } ?: return
        finderSeenAddrs.add(addr)

        val target = finderTargetMac
        // With a target set, both sides are compared in normalized form, so colons and case in the
        // platform address do not matter.
        if (target != null && normalizeMac(addr) != target) return
        if (target != null) finderTargetSeen = true

        // Throttle results per address to one every 250 ms.
        val now = SystemClock.elapsedRealtime()
        val last = finderLastEmitAt[addr]
        if (last != null && now - last < 250) return
        finderLastEmitAt[addr] = now

        val name: String = try { dev.name ?: "" } catch (_: SecurityException) { "" }
        val rssi = result.rssi
        val entry: Map<String, Any> = mapOf(
            "name" to name,
            "macAddress" to addr,
            "rssi" to rssi
        )
        mainHandler.post {
            onScanResult?.invoke(listOf(entry))
        }
    }

    /**
     * Also works when no finder scan is running: scanner and callback are then null and only the
     * reset happens. Diagnostics and the probe are stopped first, and the fields are cleared
     * before stopScan.
     */
    private fun stopFinderScan() {
        stopFinderDiagnostics()
        stopLinkRssiProbe()
        val scanner = finderScanner
        val callback = finderScanCallback
        finderScanner = null
        finderScanCallback = null
        finderLastEmitAt.clear()
        finderSeenAddrs.clear()
        finderTargetMac = null
        finderTargetSeen = false
        if (scanner != null && callback != null) {
            try {
                scanner.stopScan(callback)
            } catch (e: Exception) {
                Log.d("RingSDK.Android", "stopFinderScan failed: ${e.message}")
            }
        }
    }

    /**
     * Stops both kinds of scan, since startScan may have started either one.
     */
    override fun stopScan() {
        Log.d("RingSDK.Android", "stopScan")
        stopFinderScan()
        ServiceSdkCommandV2.stopSearchBtDevice()
    }

    // Completes on the main thread with the vendor link's RSSI, or null when no link is up.
    override fun readConnectedRssi(completion: (Result<Int?>) -> Unit) {
        // No timeout is attached; the completion waits for BtHelper.readRssi to call back.
        BtHelper.readRssi { rssi -> mainHandler.post { completion(Result.success(rssi)) } }
    }

    // Whether the peer currently has a GATT link; null when it cannot be determined.
    private fun hasPeerGattLink(mac: String): Boolean? {
        return try {
            val manager = appContext?.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            manager?.getConnectedDevices(BluetoothProfile.GATT)?.any { it.address.equals(mac, true) }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * connectInternal runs on the main looper on every path in this class, so these paths never
     * write the connection fields it changes from two threads at once.
     */
    override fun connect(mac: String) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { connectInternal(mac) }
            return
        }
        connectInternal(mac)
    }

    private fun connectInternal(mac: String, restart: Boolean = false) {
        // Registration is skipped when a receiver already exists, so calling it on every connect
        // costs little.
        registerBtStateReceiver()
        // While a cleanup for the current intent is running, a connect is deferred. A request for
        // the same MAC leaves pendingRecoveryMac null, so the cleanup continues with its own
        // follow-up; a different MAC is remembered and connected once cleanup is confirmed.
        if (recoveryCleanupIntent == connectionEpoch.currentIntent && autoReconnectEnabled) {
            pendingRecoveryMac = if (connectedMac.equals(mac, true)) null else mac
            nativeLog("D", "connect deferred reason=recovery_cleanup_pending")
            return
        }
        // A second connect to the same MAC while one is in flight for the current intent is
        // dropped; the repair retry passes restart = true to bypass this.
        if (!restart && initialized && autoReconnectEnabled &&
            connectingIntent == connectionEpoch.currentIntent &&
            connectedMac.equals(mac, true)) {
            nativeLog("I", "connect coalesced reason=same_peer_connecting attempt=#${connectAttempt}")
            return
        }
        // Link and peer are read once and reused both for the reuse path and for the branch choice
        // below.
        val natLinkPre = try { DeviceManager.isConnect() } catch (_: Exception) { false }
        val peerMatchPre = try { BtHelper.isEquals(mac) } catch (_: Exception) { false }
        // Reuse path: the vendor link already reaches this MAC and no cleanup is owed, so the
        // epoch is not advanced. Timers are cancelled, the existing callback is attached, and an
        // auth state is posted again for the caller.
        if (natLinkPre && peerMatchPre && autoReconnectEnabled && !vendorCleanupRequired &&
            connectionEpoch.permits(connectAttempt)) {
            connectedMac = mac
            connectingIntent = null
            cancelReconnect()
            cancelPendingConnect()
            cancelPairingCacheRepairWatchdog()
            ServiceSdkCommandV2.addCallback(connectCallback)
            nativeLog("D", "connect reused reason=ready_peer intent=${connectionEpoch.currentIntent}")
            if (lastStateName == "authSuccess" || lastStateName == "authBound") {
                postState(lastStateName)
            }
            return
        }
        // An earlier cleanup was not confirmed, so the connection is torn down again first. Once
        // that is confirmed, the repair marker is reset and finishPairingCacheRepair retries this
        // MAC.
        if (vendorCleanupRequired) {
            cleanupTimedOutConnection(mac) {
                pairingCacheRepairTriedMac = null
                finishPairingCacheRepair(mac)
            }
            return
        }
        // A fresh connect gets one repair retry from the watchdog. A restart keeps the marker, so
        // a second timeout gives up instead of repairing again.
        if (!restart) pairingCacheRepairTriedMac = null
        // Advanced before the new callback is built, so the callback is bound to the new intent
        // and everything captured under the old one stops acting.
        connectionEpoch.advance()
        try { ServiceSdkCommandV2.removeCallback(connectCallback) } catch (_: Exception) {}
        connectCallback = createConnectCallback(connectionEpoch.currentIntent)
        // Battery queries from the previous session fail as superseded instead of waiting for
        // their timeout.
        cancelBatteryQueries()
        // The cache is cleared and waiters are woken, so a getFeatures thread still waiting from
        // the old session returns with no config and replies null.
        deviceConfigLock.withLock {
            cachedDeviceConfig = null
            deviceConfigCondition.signalAll()
        }

        val prevState = lastStateName
        val prevMacMatch = connectedMac.equals(mac, true)
        nativeLog("I", "connect(#${connectAttempt}) mac=[redacted] prevState=$prevState samePeer=$prevMacMatch nativeConnected=$natLinkPre")

        // An explicit connect turns auto-reconnect back on after a user disconnect.
        autoReconnectEnabled = true
        cancelReconnect()
        cancelPendingConnect()
        connectedMac = mac
        val natLink = natLinkPre
        val peerMatch = peerMatchPre
        // Linked to a different ring: disconnect first, then connect again. disconnect's revoke is
        // expected to move currentIntent to one past the value read here. For example, intent 7
        // gives targetAttempt 8; if another connect moves the intent to 9 before the disconnect
        // completes, this switch is abandoned.
        if (natLink && !peerMatch) {
            val targetAttempt = connectionEpoch.currentIntent + 1
            nativeLog("I", "switching connected peer reason=connect_target_changed attempt=$targetAttempt")
            lastStateName = "connecting"
            postState("connecting")
            // disconnect turns auto-reconnect off; the nested connect turns it on again inside
            // connectInternal.
            disconnect { completed ->
                if (targetAttempt != connectionEpoch.currentIntent || connectedMac != mac) return@disconnect
                if (completed) {
                    try {
                        connect(mac)
                    } catch (_: Exception) {
                        nativeLog("W", "peer switch stopped reason=switch_connect_error")
                        lastStateName = "connectFailed"
                        saveConnectionState("connectFailed")
                        postState("connectFailed")
                    }
                } else {
                    nativeLog("W", "peer switch stopped reason=switch_disconnect_unconfirmed")
                    lastStateName = "connectFailed"
                    saveConnectionState("connectFailed")
                    postState("connectFailed")
                }
            }
            return
        }
        // Already linked to this ring under a new intent: attach the callback, mark the state
        // connected unless an auth state was reached, and call connectCallback.connect() directly
        // instead of issuing a vendor connect.
        if (natLink && peerMatch) {
            ServiceSdkCommandV2.addCallback(connectCallback)
            consecutiveFailures = 0
            cancelPairingCacheRepairWatchdog()
            unregisterStaleBondReceiver()
            if (lastStateName != "authSuccess" && lastStateName != "authBound") {
                lastStateName = "connected"
                saveConnectionState("connected")
                postState("connected")
            }
            nativeLog("I", "connect(#${connectAttempt}) skipped: native link already connected")
            connectCallback.connect()
            return
        }
        // Normal path: mark the connect in flight, watch bond changes for this MAC, post
        // connecting, attach the callback exactly once (remove, then add), and start the delayed
        // vendor connect.
        connectingIntent = connectionEpoch.currentIntent
        cancelPairingCacheRepairWatchdog()
        registerStaleBondReceiver(mac)
        lastStateName = "connecting"
        saveConnectionState("connecting")
        postState("connecting")
        try { ServiceSdkCommandV2.removeCallback(connectCallback) } catch (_: Exception) {}
        ServiceSdkCommandV2.addCallback(connectCallback)

        connectAfterDelay(mac)
    }

    /**
     * Waits 300 ms by default. The runnable is dropped if initialization, the intent, the MAC or
     * auto-reconnect changed in the meantime.
     */
    private fun connectAfterDelay(mac: String, delayMs: Long = 300L) {
        cancelPendingConnect()
        val expectedAttempt = connectionEpoch.currentIntent
        val runnable = Runnable {
            pendingConnectRunnable = null
            if (!initialized || connectionEpoch.currentIntent != expectedAttempt ||
                connectedMac != mac || !autoReconnectEnabled) {
                nativeLog("W", "connectAfterDelay(#$expectedAttempt) SKIPPED: state=$lastStateName currentMac=[redacted] expectedMac=[redacted] autoReconnect=$autoReconnectEnabled")
                return@Runnable
            }
            // A state posted by a callback during the delay is overwritten with connecting, so the
            // caller sees the attempt that is about to run.
            if (lastStateName != "connecting") {
                nativeLog("I", "connectAfterDelay(#$expectedAttempt) re-asserting connecting (was $lastStateName)")
                lastStateName = "connecting"
                saveConnectionState("connecting")
                postState("connecting")
            }
            nativeLog("I", "connectAfterDelay(#$expectedAttempt) executing connect to [redacted] (waited ${delayMs}ms)")
            try {
                // If the vendor is already targeting this MAC and its retries have not yet been
                // taken over, that attempt is adopted instead of issuing a second connect. Vendor
                // retries are paused either way.
                val adoptAttempt = BtHelper.isEquals(mac) && !vendorRetriesOwned
                BtHelper.pauseReconnect()
                if (adoptAttempt) {
                    nativeLog("I", "connect adopted reason=vendor_attempt_in_progress intent=$expectedAttempt")
                } else {
                    ServiceSdkCommandV2.connect(mac)
                }
            } catch (e: Exception) {
                nativeLog("W", "connect failed reason=vendor_connect_exception type=${e::class.java.simpleName}")
            } finally {
                // Keep the vendor's own reconnect retries paused while this adapter drives the connection.
                try {
                    BtHelper.pauseReconnect()
                    vendorRetriesOwned = true
                } catch (_: Exception) {
                    vendorRetriesOwned = false
                    nativeLog("W", "reason_code=vendor_retry_pause_failed intent=$expectedAttempt")
                }
            }
            // The watchdog is scheduled only if this connect is still the one in flight. A connect
            // that already resolved has changed connectingIntent and gets no watchdog.
            if (initialized && autoReconnectEnabled &&
                connectionEpoch.currentIntent == expectedAttempt &&
                connectingIntent == expectedAttempt &&
                connectedMac == mac) {
                schedulePairingCacheRepairWatchdog(mac, expectedAttempt)
            }
        }
        pendingConnectRunnable = runnable
        mainHandler.postDelayed(runnable, delayMs)
    }

    /**
     * Also cancels a pending repair retry, since both share pendingConnectRunnable.
     */
    internal fun cancelPendingConnect() {
        pendingConnectRunnable?.let {
            mainHandler.removeCallbacks(it)
            pendingConnectRunnable = null
        }
    }

    /**
     * Runs once, 40 s after the vendor connect, and acts only if the same intent is still
     * connecting to the same MAC.
     */
    private fun schedulePairingCacheRepairWatchdog(mac: String, attempt: Int) {
        cancelPairingCacheRepairWatchdog()
        val runnable = Runnable {
            pairingCacheRepairRunnable = null
            if (!initialized || connectionEpoch.currentIntent != attempt ||
                !autoReconnectEnabled || connectedMac != mac || connectingIntent != attempt) {
                nativeLog("D", "pairingCacheRepair: skip watchdog (autoReconnect=$autoReconnectEnabled connectedMac=[redacted] state=$lastStateName expectedMac=[redacted])")
                return@Runnable
            }
            // The link is up to this ring but the connect was never marked resolved; calling
            // connectCallback.connect() completes it and ends the wait.
            if (isConnected() && BtHelper.isEquals(mac)) {
                connectingIntent = null
                connectCallback.connect()
                return@Runnable
            }
            // No GATT link to the peer at all: tear down and fall back to a backoff reconnect
            // instead of the repair retry.
            val gattLink = hasPeerGattLink(mac)
            if (gattLink == false) {
                cleanupTimedOutConnection(mac) {
                    connectingIntent = null
                    lastStateName = "disconnected"
                    saveConnectionState("disconnected")
                    postState("disconnected")
                    scheduleReconnect()
                }
                return@Runnable
            }
            // Second timeout for the same MAC: give up with connectFailed and leave the system
            // bond in place.
            if (pairingCacheRepairTriedMac == mac) {
                cleanupTimedOutConnection(mac) {
                    connectingIntent = null
                    lastStateName = "connectFailed"
                    saveConnectionState("connectFailed")
                    postState("connectFailed", "连接未恢复，请在系统设置中关闭再开启蓝牙后重试")
                    nativeLog("W", "reason_code=connection_recovery_exhausted intent=$attempt bond_preserved=true")
                }
                return@Runnable
            }
            // First timeout: mark the MAC and run one cleanup-and-reconnect cycle.
            pairingCacheRepairTriedMac = mac
            nativeLog("W", "pairingCacheRepair: still connecting after ${PAIRING_CACHE_REPAIR_TIMEOUT_MS}ms (attempt=#$attempt). Retrying connection with Android bond preserved")
            repairPairingCacheAndReconnect(mac)
        }
        pairingCacheRepairRunnable = runnable
        mainHandler.postDelayed(runnable, PAIRING_CACHE_REPAIR_TIMEOUT_MS)
        nativeLog("D", "pairingCacheRepair: watchdog scheduled for mac=[redacted] attempt=#$attempt delay=${PAIRING_CACHE_REPAIR_TIMEOUT_MS}ms")
    }

    internal fun cancelPairingCacheRepairWatchdog() {
        pairingCacheRepairRunnable?.let {
            mainHandler.removeCallbacks(it)
            pairingCacheRepairRunnable = null
        }
    }

  /**
   * Tears down the stuck connection, then reconnects through finishPairingCacheRepair once
   * teardown is confirmed.
   */
  private fun repairPairingCacheAndReconnect(mac: String) {
    cleanupTimedOutConnection(mac) { finishPairingCacheRepair(mac) }
  }

  /**
   * Open the retry window immediately, but wait for the vendor disconnect
   * to finish before reconnecting.
   */
  private fun cleanupTimedOutConnection(mac: String, onClean: () -> Unit) {
    // Revoking first stops every callback and runnable captured under the old intent; the new
    // intent read next is the one the reply checks.
    connectionEpoch.revoke()
    val intent = connectionEpoch.currentIntent
    // Auto-reconnect is on and connectedMac and connectingIntent are set, so the follow-up retry's
    // checks and connectInternal's coalescing see a connect in flight for this MAC.
    autoReconnectEnabled = true
    recoveryCleanupIntent = intent
    pendingRecoveryMac = null
    // Stays true until a positive reply; while it is true, connectInternal routes every connect
    // through another cleanup.
    vendorCleanupRequired = true
    connectedMac = mac
    connectingIntent = intent
    cancelBatteryQueries()
    cancelReconnect()
    cancelPendingConnect()
    cancelPairingCacheRepairWatchdog()
    unregisterStaleBondReceiver()
    try {
      BtHelper.pauseReconnect()
    } catch (_: Exception) {
    }
    try {
      // Detaching the callback keeps vendor events that arrive during teardown away from it.
      ServiceSdkCommandV2.removeCallback(connectCallback)
    } catch (_: Exception) {
    }
    // The caller keeps seeing connecting throughout recovery.
    lastStateName = "connecting"
    saveConnectionState("connecting")
    postState("connecting")

    // Every outcome reaches the terminal through finish. Its reply rechecks the intent itself and
    // receives positive when teardown was confirmed.
    val terminal = DisconnectTerminal(
      dispatch = { action -> mainHandler.post(action) },
      isCurrent = {
        initialized &&
          autoReconnectEnabled &&
          connectionEpoch.currentIntent == intent &&
          recoveryCleanupIntent == intent
      },
      isDisconnected = { !DeviceManager.isConnect() },
      cleanup = { vendorRetriesOwned = true },
      reply = { positive ->
        if (
          !initialized ||
          !autoReconnectEnabled ||
          connectionEpoch.currentIntent != intent ||
          recoveryCleanupIntent != intent
        ) {
          // A reply for an intent that is no longer current, or one arriving after auto-reconnect
          // was switched off, does nothing.
          return@DisconnectTerminal
        }
        recoveryCleanupIntent = null
        val recoveryMac = pendingRecoveryMac
        pendingRecoveryMac = null
        vendorCleanupRequired = !positive
        if (positive) {
          // Confirmed: a MAC requested during cleanup takes priority over onClean and gets a fresh
          // repair marker.
          nativeLog("I", "reason_code=connection_cleanup_confirmed intent=$intent bond_preserved=true")
          if (recoveryMac != null) {
            pairingCacheRepairTriedMac = null
            connectingIntent = null
            connectInternal(recoveryMac)
          } else {
            onClean()
          }
        } else {
          // Not confirmed: connectFailed is posted and vendorCleanupRequired stays true, so the
          // next connect runs cleanup again first.
          connectingIntent = null
          lastStateName = "connectFailed"
          saveConnectionState("connectFailed")
          postState("connectFailed", "连接清理未完成，请关闭再开启系统蓝牙后重试")
          nativeLog("W", "reason_code=connection_cleanup_unconfirmed intent=$intent")
        }
      },
    )
    try {
      // The 2.5 s timeout finishes the terminal with accepted false if the vendor has not
      // answered; the terminal decides which finish counts.
      ServiceSdkCommandV2.disconnect(CleanupTimeoutCallback(terminal))
      mainHandler.postDelayed({ terminal.finish("timeout", false) }, 2_500)
    } catch (_: Exception) {
      // A throwing disconnect finishes at once as unconfirmed.
      terminal.finish("exception", false)
    }
  }

  /**
   * Retries 2 s after a confirmed cleanup with restart = true, which skips the coalescing check
   * and keeps the repair marker.
   */
  private fun finishPairingCacheRepair(mac: String) {
        val intent = connectionEpoch.currentIntent
        cancelPendingConnect()
        lastStateName = "connecting"
        saveConnectionState("connecting")
        postState("connecting")
        // Wait before the retry so the failed connection can settle.
        val runnable = Runnable {
          pendingConnectRunnable = null
          // cleanupTimedOutConnection set connectingIntent to this intent, so any change means a
          // newer connect, disconnect or recovery has taken over.
          if (
            !initialized ||
            !autoReconnectEnabled ||
            connectionEpoch.currentIntent != intent ||
            connectingIntent != intent ||
            connectedMac != mac
          ) {
            nativeLog(
              "D",
              "pairingCacheRepair: skip retry (autoReconnect=$autoReconnectEnabled " +
                "connectedMac=[redacted] expectedMac=[redacted])",
            )
            return@Runnable
          }
          nativeLog("I", "pairingCacheRepair: retrying connect([redacted]) with bond preserved")
          connectInternal(mac, restart = true)
        }
        pendingConnectRunnable = runnable
        // Stored in pendingConnectRunnable, so cancelPendingConnect, and therefore disconnect and
        // unbind, remove this retry too.
        mainHandler.postDelayed(runnable, 2_000)
  }

  /**
   * User disconnect: revoke the epoch, drop pending recovery, pause vendor retries, switch
   * auto-reconnect off and cancel every timer, then ask the vendor to disconnect with a 2.5 s cap.
   */
  override fun disconnect(completion: (Boolean) -> Unit) {
    connectionEpoch.revoke()
    recoveryCleanupIntent = null
    pendingRecoveryMac = null
    connectingIntent = null
    try {
      BtHelper.pauseReconnect()
    } catch (_: Exception) {
    }
    cancelBatteryQueries()
    nativeLog("I", "disconnect(user-initiated) state=$lastStateName mac=[redacted]")
    autoReconnectEnabled = false
    consecutiveFailures = 0
    cancelReconnect()
    cancelPendingConnect()
    cancelPairingCacheRepairWatchdog()
    unregisterStaleBondReceiver()

    // Read after revoke, so any connect that advances the epoch before the terminal runs makes
    // isCurrent false.
    val attempt = connectAttempt
    val terminal = DisconnectTerminal(
      dispatch = { action -> mainHandler.post(action) },
      isCurrent = { attempt == connectAttempt },
      isDisconnected = { !DeviceManager.isConnect() },
      cleanup = { source ->
        nativeLog("I", "disconnect finished source=$source reason=disconnect_observed")
        try {
          // Once the disconnect is observed, the callback is detached and disconnected is
          // persisted and posted.
          ServiceSdkCommandV2.removeCallback(connectCallback)
        } catch (_: Exception) {
        }
        lastStateName = "disconnected"
        saveConnectionState("disconnected")
        postState("disconnected")
      },
      reply = { success ->
        if (success) {
          // A successful teardown is the only place that clears the PPI transport flag and the
          // owed cleanup.
          ppiTransportUncertain = false
          vendorCleanupRequired = false
        }
        completion(success)
      },
    )
    try {
      ServiceSdkCommandV2.disconnect(DisconnectCallback(terminal))
      mainHandler.postDelayed({ terminal.finish("timeout", accepted = false) }, 2_500)
    } catch (_: Exception) {
      nativeLog("W", "disconnect command failed reason=disconnect_command_failed")
      // A throw from the disconnect call itself finishes the terminal at once as not accepted.
      terminal.finish("exception", accepted = false)
    }
  }

  internal fun cancelBatteryQueries() {
    // Iterates over a copy because each guard's completion removes itself from the set.
    pendingBatteryQueries.toList().forEach { query -> query.call(Result.failure(SessionSupersededException())) }
  }

  /**
   * Session checks run before the request and again at the terminal, so a reply from a ring the
   * app has since left is reported as superseded.
   */
  override fun getBattery(completion: (Result<Map<String, Any?>>) -> Unit) {
    // Captured on the calling thread, before the hop to the main looper.
    val session = SerialQueue.shared.captureContinuation()
    val generation = connectAttempt
    val expectedMac = connectedMac
    mainHandler.post {
      // Requires a live queue continuation, an initialized and linked adapter, an unchanged epoch,
      // and a captured MAC equal to both connectedMac and the vendor's live MAC.
      fun owns(): Boolean {
        if (
          !session() ||
          !initialized ||
          !isConnected() ||
          !connectionEpoch.permits(generation) ||
          expectedMac.isNullOrBlank() ||
          !expectedMac.equals(connectedMac, ignoreCase = true)
        ) return false
        val peerMac = try {
          BtHelper.mac()
        } catch (_: Exception) {
          null
        }
        // The live vendor MAC is checked last, so even with matching bookkeeping a different
        // physical peer fails the check.
        return expectedMac.equals(peerMac, ignoreCase = true)
      }
      if (!owns()) {
        completion(Result.failure(SessionSupersededException()))
        return@post
      }
      val requestId = ++batteryRequestSequence
      val startedAt = System.nanoTime()
      var cleanupOutcome = "pending"
      // Only the first of answer, timeout or failure is delivered. The terminal log classifies it
      // as superseded, success, timeout or error, and a lost session replaces any result with
      // SessionSupersededException.
      val guard = OnceGuard<Result<Map<String, Any?>>> { result ->
        val alive = owns()
        batteryDiagnostic(
          requestId, generation, startedAt, cleanupOutcome,
          "battery_query_terminal", "terminal",
          if (!alive) "superseded" else if (result.isSuccess) "success" else if (result.exceptionOrNull() is TimeoutException) "timeout" else "error",
        )
        if (alive) completion(result) else completion(Result.failure(SessionSupersededException()))
      }
      // A per-request listener, separate from initialize's push listener; its answer is posted to
      // the main looper again before it reaches the guard.
      val listener = object : PowerStateCallback {
        override fun result(bean: PowerState) {
          val power = bean.electricity
          // Any nonzero workingMode counts as charging.
          val isCharging = bean.workingMode != 0
          mainHandler.post {
            guard.call(Result.success(mapOf("batteryLevel" to power, "isCharging" to isCharging)))
          }
        }
      }
      val timeout = Runnable { guard.call(Result.failure(TimeoutException("Battery query timed out"))) }
      // On completion the timeout is removed, the guard leaves the pending set and the listener is
      // unregistered. An unregister failure is logged with cleanup_outcome failed.
      guard.onComplete {
        mainHandler.removeCallbacks(timeout)
        pendingBatteryQueries.remove(guard)
        try {
          ServiceSdkCommandV2.unregisterPowerStateListener(listener)
          cleanupOutcome = "unregister_returned"
        } catch (_: Exception) {
          cleanupOutcome = "failed"
          batteryDiagnostic(requestId, generation, startedAt, cleanupOutcome, "battery_listener_cleanup_failed", "cleanup", "error")
        }
      }
      // Listed here so connectInternal, disconnect, unbind and Bluetooth off can fail it early.
      pendingBatteryQueries.add(guard)
      batteryDiagnostic(requestId, generation, startedAt, cleanupOutcome, "battery_query_started", "started", "pending")
      mainHandler.postDelayed(timeout, 10_000)
      // The listener is registered before the request so an immediate answer is not lost; a throw
      // from either call fails the query at once.
      try {
        ServiceSdkCommandV2.registerPowerStateListener(listener)
        ServiceSdkCommandV2.getInstantPowerState()
      } catch (error: Exception) {
        guard.call(Result.failure(error))
      }
    }
  }

  /**
   * Elapsed time comes from nanoTime at the start: (now - startedAt) / 1_000_000, so 2_500_000_000
   * ns gives 2500 ms.
   */
  private fun batteryDiagnostic(
    requestId: Long,
    generation: Int,
    startedAt: Long,
    cleanupOutcome: String,
    reason: String,
    phase: String,
    outcome: String,
  ) {
    nativeLog(
      "D",
      "reason_code=$reason platform=android operation=getBattery resource_request_id=$requestId " +
        "generation=$generation phase=$phase outcome=$outcome " +
        "elapsed_ms=${(System.nanoTime() - startedAt) / 1_000_000} " +
        "pending_requests=${pendingBatteryQueries.size} cleanup_outcome=$cleanupOutcome",
    )
  }

  /**
   * Synchronous: returns null when unlinked or when reading fails. A WatchAbout snapshot whose MAC
   * differs from connectedMac is not returned; only the MAC and an empty version go back.
   */
  override fun getDeviceInfo(): Map<String, Any?>? {
    if (!isConnected()) return null
    return try {
      val aboutInfo = DeviceManager.watchAbout
      if (aboutInfo != null) {
        if (connectedMac.isNullOrBlank() || !connectedMac.equals(aboutInfo.mac, ignoreCase = true)) {
          nativeLog("W", "getDeviceInfo rejected reason=snapshot_peer_mismatch")
          return mapOf("macAddress" to (connectedMac ?: ""), "softwareVersion" to "")
        }
        val softwareVersion = aboutInfo.sfVersion.orEmpty()
        val hardwareVersion = aboutInfo.hwVersion.orEmpty()
        nativeLog("I", "getDeviceInfo source=WatchAbout firmware_present=${softwareVersion.isNotBlank()}")
        mapOf(
          "softwareVersion" to softwareVersion,
          "hardwareVersion" to hardwareVersion,
          "storageCapacity" to 0,
          "projectCode" to aboutInfo.hwModel.orEmpty(),
          "serialNumber" to aboutInfo.serialNumber.orEmpty(),
          "macAddress" to aboutInfo.mac.orEmpty(),
          "brandName" to "",
          "resVersion" to aboutInfo.resVersion.orEmpty(),
        )
      } else {
        // 回退：最少返回 MAC 地址
        mapOf("macAddress" to (connectedMac ?: ""), "softwareVersion" to "")
      }
    } catch (e: Exception) {
      Log.e(TAG, "getDeviceInfo failed")
      null
    }
  }


    override fun getFeatures(completion: (Map<String, Any?>?) -> Unit) {
        // Answers null synchronously, not through the dispatcher, when unlinked.
        if (!isConnected()) {
            completion(null)
            return
        }
        val connectAttempt = this.connectAttempt
        val expectedMac = connectedMac
        // Registration makes sure a later config reaches the cache and wakes the wait below.
        ensureDeviceConfigCallbackRegistered()

        // 通过 dispatcher 回复；仅当仍连接着发起请求时的同一设备才视为有效
        fun reply(
            attempt: Int,
            onComplete: (Map<String, Any>?) -> Unit,
            mac: String?,
            result: Map<String, Any>?,
        ) {
            // Replies go through callbackDispatcher with the captured attempt and a predicate
            // requiring the same MAC for connectedMac and for the live vendor MAC.
            callbackDispatcher.reply(attempt, result, {
                initialized && isConnected() && !mac.isNullOrBlank() &&
                    mac.equals(connectedMac, ignoreCase = true) &&
                    mac.equals(
                        try { BtHelper.mac() } catch (_: Exception) { null },
                        ignoreCase = true,
                    )
            }, onComplete)
        }

        // 快速路径：缓存已命中，直接返回
        val cached = cachedDeviceConfig
        // Cache hit: answer at once.
        if (cached != null) {
            Log.d("RingSDK.Android", "getFeatures: returning cached config, record=${cached.supportVoiceRecord}")
            reply(connectAttempt, completion, expectedMac, buildFeaturesMap(cached))
            return
        }

        val adapter = this
        // Waiting blocks, so it runs on its own thread for up to 8 s. A new connect clears the
        // cache and signals, so the wait can end early with no config and reply null.
        Thread {
            var configMap: Map<String, Any>? = null
            deviceConfigLock.withLock {
                try {
                    // Rechecked under the lock, since the config may have arrived between the
                    // cache read above and acquiring the lock.
                    if (cachedDeviceConfig == null) {
                        Log.d("RingSDK.Android", "getFeatures: no cache, waiting for DeviceConfig callback (timeout=${8000L}ms)")
                        // Condition.await() 在等待期间自动释放 deviceConfigLock
                        deviceConfigCondition.await(8000L, TimeUnit.MILLISECONDS)
                    }
                    configMap = cachedDeviceConfig?.let { adapter.buildFeaturesMap(it) }
                } catch (_: InterruptedException) {
                    Log.w("RingSDK.Android", "getFeatures: interrupted while waiting for DeviceConfig")
                    // The interrupt flag is restored and the reply still goes out, with null.
                    Thread.currentThread().interrupt()
                }
            }
            reply(connectAttempt, completion, expectedMac, configMap)
        }.start()
    }


    /**
     * Completes false on the main looper when unlinked. Otherwise it waits for the vendor
     * callback, with no timeout scheduled here, and then applies the local follow-up for codes 1,
     * 2 and 4.
     */
    override fun executeOperation(type: Int, completion: (Boolean) -> Unit) {
        Log.i("RingSDK.Android", "executeOperation type=$type (1=factoryReset, 2=unbind, 4=restart)")
        if (!isConnected()) {
            Log.w("RingSDK.Android", "executeOperation: not connected")
            mainHandler.post { completion(false) }
            return
        }

        // type=4 (restart) 需要记录 mac，重启成功后延迟主动重连
        val restartMac = if (type == 4) connectedMac else null

        val wrappedCompletion = OnceGuard<Boolean> { result ->
            Log.i("RingSDK.Android", "executeOperation result=$result")
            // Factory reset/unbind cancels auto-reconnect; unbind also clears paired state.
            if (result && (type == 1 || type == 2)) {
                autoReconnectEnabled = false
                cancelReconnect()
                cancelPendingConnect()
                cancelPairingCacheRepairWatchdog()
                // 清除保存的配对信息与内存中的 mac
                if (type == 2) {
                    clearPairedDevice()
                    connectedMac = null
                }
            }
            // 重启成功 → 延迟后若仍未连接且允许自动重连，则主动连接戒指
            if (result && type == 4 && restartMac != null) {
                // After a successful restart, one connect to the captured MAC is scheduled 8 s
                // later in the reconnect slot. It is skipped if auto-reconnect is off or the link
                // has already returned.
                nativeLog("I", "executeOperation restart: scheduling reconnect in 10s for mac=[redacted]")
                cancelReconnect()
                val runnable = Runnable {
                    reconnectRunnable = null
                    if (autoReconnectEnabled && !isConnected()) {
                        nativeLog("I", "executeOperation restart: connecting to [redacted] after reboot delay")
                        connect(restartMac)
                    } else {
                        nativeLog("D", "executeOperation restart: reconnect skipped (autoReconnect=$autoReconnectEnabled connected=${isConnected()})")
                    }
                }
                reconnectRunnable = runnable
                mainHandler.postDelayed(runnable, 8000L)
            }
            completion(result)
        }

        ServiceSdkCommandV2.deviceSet(type, ExecuteOperationCallback(wrappedCompletion))
    }

    /**
     * Computed on each read from preferences and the system adapter. A name found on the system
     * device is saved, so later reads skip the lookup.
     */
    override val connectionState: Map<String, Any?>
        get() {
        val connected = isConnected()
        // Falls back from connectedMac to the saved MAC to an empty string; with an empty MAC,
        // name stays empty and isBonded is false.
        var mac = connectedMac ?: getSavedMac() ?: ""
        var name = if (mac.isNotEmpty()) {
            getSavedName() ?: ""
        } else ""

        // 有 mac 但没有保存的名字时，从系统蓝牙设备读取名字并保存
        if (name.isEmpty() && mac.isNotEmpty()) {
            try {
                val adapter = (appContext?.getSystemService(Context.BLUETOOTH_SERVICE)
                        as? BluetoothManager)?.adapter
                // getRemoteDevice throws for a malformed MAC; the catch leaves name empty.
                val sysDevice = adapter?.getRemoteDevice(mac)
                val sysName = sysDevice?.name
                if (!sysName.isNullOrEmpty()) {
                    name = sysName
                    try {
                        savePairedDevice(mac, name)
                    } catch (_: Exception) {
                        // 保存失败不影响返回
                    }
                }
            } catch (_: Exception) {
            }
        }

        // 查询系统蓝牙开关状态
        val btEnabled = try {
            val adapter = (appContext?.getSystemService(Context.BLUETOOTH_SERVICE)
                    as? BluetoothManager)?.adapter
            adapter?.isEnabled ?: false
        } catch (_: Exception) { false }

        // bond 状态检查
        val bonded = if (mac.isEmpty()) false else {
            try {
                val adapter = (appContext?.getSystemService(Context.BLUETOOTH_SERVICE)
                        as? BluetoothManager)?.adapter
                val sysDevice = adapter?.getRemoteDevice(mac)
                sysDevice != null && sysDevice.bondState == BluetoothDevice.BOND_BONDED
            } catch (_: Exception) { false }
        }

        // requiresPpiRecovery is reported so the caller can tell when a disconnect is needed
        // before PPI commands work again.
        return mapOf(
            "state" to lastStateName,
            "isConnected" to connected,
            "requiresPpiRecovery" to ppiTransportUncertain,
            "isPoweredOn" to btEnabled,
            "isBonded" to bonded,
            "pairedDeviceMac" to mac,
            "pairedDeviceName" to name,
        )
    }

    /**
     * 解绑流程：发送 deviceSet(2) → 回调、超时或异常后执行本地清除（取消重连 + 清数据 + 移除系统 bond）。
     *
     * - 本地清除只执行一次
     * - 若期间连接尝试已变更，则以 SUPERSEDED 失败返回
     * - completion 在清除后延迟 1.5 秒回调
     */
    override fun unbind(completion: (Result<Boolean>) -> Unit) {
        // Revoked first so every connect runnable, reply and battery query tied to the old session
        // stands down.
        connectionEpoch.revoke()
        recoveryCleanupIntent = null
        pendingRecoveryMac = null
        cancelBatteryQueries()
        Log.i("RingSDK.Android", "unbind() called, connected=${isConnected()}")
        autoReconnectEnabled = false
        cancelReconnect()
        cancelPendingConnect()
        cancelPairingCacheRepairWatchdog()
        // Captured before cleanup clears connectedMac, so the bond can still be removed
        // afterwards.
        val macAtUnbind = connectedMac ?: getSavedMac()
        val requestAttempt = connectAttempt
        // Cleanup runs for whichever of callback, 8 s timeout, thrown command or missing link
        // comes first, whatever deviceSet returned; that result is only logged.
        val finish = OnceGuard<String> { source ->
            mainHandler.post {
                // Any connect since unbind started makes the result SUPERSEDED and skips local
                // cleanup.
                if (connectAttempt != requestAttempt) {
                    nativeLog("D", "unbind skipped: reason=unbind_superseded source=$source")
                    completion(Result.failure(UnbindException(UnbindFailure.SUPERSEDED)))
                    return@post
                }
                val result = try {
                    unbindCleanup(macAtUnbind)
                    Result.success(true)
                } catch (_: Exception) {
                    nativeLog("W", "unbind cleanup failed: reason=unbind_cleanup_failed")
                    Result.failure(UnbindException(UnbindFailure.CLEANUP_FAILED))
                }
                mainHandler.postDelayed({
                    completion(result)
                }, 1500)
            }
        }

        if (isConnected()) {
            try {
                ServiceSdkCommandV2.deviceSet(2, object : BCallback {
                    override fun result(result: Boolean) {
                        nativeLog("I", "unbind deviceSet(2) result=$result")
                        finish.call("callback")
                    }
                })
                mainHandler.postDelayed({
                    finish.call("timeout")
                }, 8000L)
            } catch (_: Exception) {
                nativeLog("W", "unbind command failed: reason=unbind_command_failed")
                finish.call("exception")
            }
        } else {
            finish.call("not_connected")
        }
    }

    // ── 解绑本地清除逻辑 ─────

    private fun unbindCleanup(macAtUnbind: String?) {
        // Also unregisters the Bluetooth state receiver, so no Bluetooth-on reconnect follows; a
        // later connect registers it again.
        autoReconnectEnabled = false
        cancelReconnect()
        cancelPendingConnect()
        cancelPairingCacheRepairWatchdog()
        pairingCacheRepairTriedMac = null
        unregisterStaleBondReceiver()
        unregisterBtStateReceiver()
        stopBleDiscovery("unbind")
        try { ServiceSdkCommandV2.removeCallback(connectCallback) } catch (_: Exception) {}
        clearPairedDevice()
        connectedMac = null
        // 移除系统 bond
        removeSystemBond(macAtUnbind)
    }

    private fun stopBleDiscovery(source: String) {
        try {
            ServiceSdkCommandV2.stopSearchBtDevice()
            nativeLog("I", "stopBleDiscovery($source): stopSearchBtDevice called")
        } catch (e: Exception) {
            nativeLog("W", "stopBleDiscovery($source): stopSearchBtDevice failed: ${e.message}")
        }
    }

    /**
     * Calls the hidden removeBond method by reflection. true means the call was made; the bond
     * state changes later. Unbonded, unknown or failing devices return false.
     */
    private fun removeSystemBond(mac: String?): Boolean {
        if (mac == null) return false
        return try {
            val adapter = (appContext?.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
            val device = adapter?.getRemoteDevice(mac) ?: run {
                Log.w("RingSDK.Android", "removeSystemBond: device not found for mac=[redacted]")
                return false
            }
            if (device.bondState != BluetoothDevice.BOND_BONDED) {
                Log.i("RingSDK.Android", "removeSystemBond: not bonded, skipping mac=[redacted]")
                return false
            }
            val method = device.javaClass.getMethod("removeBond")
            method.invoke(device)
            Log.i("RingSDK.Android", "removeSystemBond: removeBond() called for mac=[redacted]")
            true
        } catch (e: Exception) {
            Log.w("RingSDK.Android", "removeSystemBond: failed for mac=[redacted]: ${e.javaClass.simpleName}")
            false
        }
    }

    /**
     * Case-insensitive substring checks; for example, "myring 01" matches through RING.
     */
    private fun isRingDeviceName(name: String): Boolean =
        name.contains("RING", ignoreCase = true) ||
            name.contains("AIZO", ignoreCase = true) ||
            name.contains("FYB_CC", ignoreCase = true) ||
            name.contains("CareClaw", ignoreCase = true)

    /**
     * Removes every bonded device whose name looks like a ring, except the current or saved MAC.
     * Returns true whenever the pass ran, whether or not anything was removed, and false only with
     * no context, Bluetooth off or an exception.
     */
    override fun clearGhostBond(): Boolean {
        return try {
            val context = appContext ?: return false
            val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            val adapter = manager?.adapter
            if (adapter == null || !adapter.isEnabled) false
            else {
                val savedMac = connectedMac ?: getSavedMac()
                var removed = false
                for (device in adapter.bondedDevices.toList()) {
                    // 设备名匹配即视为 ghost bond 疑似目标；当前配对设备（地址相同）跳过
                    val deviceName = try {
                        device.name ?: ""
                    } catch (_: SecurityException) {
                        ""
                    }
                    val isRing = isRingDeviceName(deviceName)
                    if (isRing && (savedMac == null || !savedMac.equals(device.address, true))) {
                        if (removeSystemBond(device.address)) {
                            removed = true
                        }
                    }
                }
                nativeLog("I", "clearGhostBond: residual bond cleanup finished, removed=$removed")
                true
            }
        } catch (e: Exception) {
            nativeLog("W", "clearGhostBond failed: ${e.javaClass.simpleName}")
            false
        }
    }

    // ── 陈旧系统 bond 清除 ─────


    private fun registerStaleBondReceiver(targetMac: String) {
        // One receiver per connecting MAC; the previous one is removed first. With no appContext
        // nothing is registered, though the field is still set.
        unregisterStaleBondReceiver()
        val receiver = StaleBondReceiver(targetMac, this)
        val filter = IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        appContext?.registerReceiver(receiver, filter)
        staleBondReceiver = receiver
        nativeLog("D", "staleBondReceiver: registered for mac=[redacted]")
    }

    internal fun unregisterStaleBondReceiver() {
        val receiver = staleBondReceiver
        if (receiver != null) {
            try { appContext?.unregisterReceiver(receiver) } catch (_: Exception) {}
            staleBondReceiver = null
            nativeLog("D", "staleBondReceiver: unregistered")
        }
    }

    /**
     * The vendor boolean is passed through unchanged; there is no timeout.
     */
    override fun setMeasureInterval(minutes: Int, completion: (Result<Boolean>) -> Unit) {
        if (!isConnected()) {
            completion(Result.failure(Exception("Ring not connected")))
            return
        }
        ServiceSdkCommandV2.setDeviceMeasureTime(minutes, object : BCallback {
            override fun result(result: Boolean) {
                mainHandler.post {
                    completion(Result.success(result))
                }
            }
        })
    }


    /**
     * An absent interval list becomes an empty list.
     */
    override fun getMeasureInterval(completion: (Result<Map<String, Any?>>) -> Unit) {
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

    /**
     * The ring takes a birth year and month, so age becomes the current year minus age, with month
     * 01; age 30 gives the year 30 before the current one. Absent values default to gender 1, age
     * 25, height 170 and weight 65.
     */
    override fun setUserPrefs(prefs: Map<String, Any?>, completion: (Result<Boolean>) -> Unit) {
        if (!isConnected()) {
            completion(Result.failure(Exception("Ring not connected")))
            return
        }
        val age = (prefs["age"] as? Number)?.toInt() ?: 25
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

    /**
     * Age is the current year minus the year part of birth; an unparsable birth counts as 2000.
     * Weight is truncated, so 65.8 becomes 65, and heartRateInterval is always 10.
     */
    override fun getUserPrefs(completion: (Result<Map<String, Any?>>) -> Unit) {
        if (!isConnected()) {
            completion(Result.failure(Exception("Ring not connected")))
            return
        }
        ServiceSdkCommandV2.getUserInfo(object : UserInfoCallback {
            override fun userInfo(bean: UserInfo) {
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

    override fun queryRealData(completion: (Result<Map<String, Any?>>) -> Unit) {
        if (!isConnected()) {
            completion(Result.failure(Exception("Ring not connected")))
            return
        }
        val once = OnceGuard<Result<Map<String, Any>>> { result ->
            mainHandler.post { completion(result) }
        }
        // RealDataCallback answers through the guard; after 10 s a timeout failure is delivered
        // instead.
        ServiceSdkCommandV2.getStepData(RealDataCallback(once, this))

        mainHandler.postDelayed({
            once.call(Result.failure(Exception("queryRealData timed out")))
        }, 10000L)
    }

    /**
     * The name is cut to at most 18 UTF-8 bytes without splitting a character.
     */
    override fun setDeviceName(name: String, completion: (Result<Boolean>) -> Unit) {
        if (!isConnected()) {
            completion(Result.failure(Exception("Ring not connected")))
            return
        }
        if (name.isEmpty()) {
            completion(Result.failure(Exception("Device name cannot be empty")))
            return
        }
        val utf8 = name.toByteArray(Charsets.UTF_8)
        var end = minOf(18, utf8.size)
        // Steps back while the byte at the cut is a continuation byte. Example: 17 ASCII letters
        // followed by "é" encode to 19 bytes. end starts at 18, byte 18 is 0xA9 (a continuation
        // byte), so end becomes 17 and "é" is dropped.
        while (end in 1 until utf8.size && (utf8[end].toInt() and 0xC0) == 0x80) end--
        val nameBytes = utf8.copyOf(end)
        ServiceSdkCommandV2.setDeviceName(nameBytes, object : ICallback {
            override fun result(r: Int) {
                // A vendor code of 1 is success; any other code answers false.
                mainHandler.post { completion(Result.success(r == 1)) }
            }
        })
    }

    override fun fetchHealthData(
        timestamp: Long,
        completion: (Result<List<Map<String, Any?>>>) -> Unit
    ) {
        if (!isConnected()) {
            completion(Result.failure(Exception("Ring not connected")))
            return
        }
        // Continuation, attempt and MAC are captured once and checked before the request, for each
        // batch and at completion.
        val continuation = SerialQueue.shared.captureContinuation()
        val attempt = connectAttempt
        val expectedMac = connectedMac
        if (!fetchHealthDataOwnsSession(continuation, attempt, expectedMac)) {
            completion(Result.failure(SessionSupersededException()))
            return
        }
        val diagnosticFields = NativeCallDiagnostics.current?.diagnosticFields ?: ""
        // Batches collect here on the main looper until onFinish.
        val collected = mutableListOf<Map<String, Any>>()
        // Whichever of finish, timeout or failure comes first is delivered. For a failure the log
        // counts what was collected so far, but the completion still receives the failure.
        val once = OnceGuard<Result<List<Map<String, Any>>>> { result ->
            mainHandler.post {
                val mappedSamples = result.getOrNull() ?: collected.toList()
                collected.clear()
                if (!fetchHealthDataOwnsSession(continuation, attempt, expectedMac)) {
                    completion(Result.failure(SessionSupersededException()))
                    return@post
                }
                // Duplicates are records whose maps are equal; 10 records with two identical ones
                // give unique 9 and duplicate 1.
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
        // The 30 s limit covers the whole history, not each batch.
        val timeoutRunnable = Runnable {
            once.call(Result.failure(TimeoutException("Health query timed out")))
        }
        // Cancel the timeout once the batch completes.
        once.onComplete { mainHandler.removeCallbacks(timeoutRunnable) }
        mainHandler.postDelayed(timeoutRunnable, 30000L)

        try {
            ServiceSdkCommandV2.getHealthData(timestamp, object : HealthDataCallback {
                // Delivers a snapshot of collected, then clears it.
                override fun onFinish(lastTimes: Long) {
                    mainHandler.post {
                        if (!once.isCompleted) {
                            once.call(Result.success(collected.toList()))
                        }
                        collected.clear()
                    }
                }

                // Mapped on the vendor thread. Timestamps go from milliseconds to seconds by
                // integer division, so 12_345_678 ms becomes 12_345.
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
                            // A batch arriving after the session was lost fails the whole query
                            // and discards what was collected.
                            if (!fetchHealthDataOwnsSession(continuation, attempt, expectedMac)) {
                                once.call(Result.failure(SessionSupersededException()))
                                collected.clear()
                                return@post
                            }
                            for (record in batch) {
                                collected.add(record)
                                // SOS is raised per record as batches arrive, even if the query is
                                // later superseded.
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
            // A throwing getHealthData fails at once; the guard then ignores the timeout.
            once.call(Result.failure(e))
        }
    }

    /**
     * Same rules as startMeasureOwnsSession: live queue continuation, same epoch, link up, and a
     * MAC equal to connectedMac and to the vendor's live MAC.
     */
    private fun fetchHealthDataOwnsSession(
        continuation: () -> Boolean,
        generation: Int,
        mac: String?
    ): Boolean {
        if (!continuation() || !connectionEpoch.permits(generation) || !isConnected()) {
            return false
        }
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

    /**
     * Starts a one-shot measurement (second argument 1; sendStopMeasureCommand uses 2) with a 60 s
     * cap.
     */
    override fun startMeasure(
        type: Int,
        completion: (Result<Map<String, Any?>>) -> Unit
    ) {
        if (!isConnected()) {
            completion(Result.failure(Exception("Ring not connected")))
            return
        }
        val continuation = SerialQueue.shared.captureContinuation()
        val attempt = connectAttempt
        val expectedMac = connectedMac
        if (!startMeasureOwnsSession(continuation, attempt, expectedMac)) {
            completion(Result.failure(SessionSupersededException()))
            return
        }
        val once = OnceGuard<Result<Map<String, Any?>>> { result ->
            mainHandler.post {
                startMeasureResult(completion, result, continuation, attempt, expectedMac)
            }
        }
        val timeoutRunnable = Runnable {
            once.call(Result.failure(TimeoutException("Measure timed out")))
        }
        // Cancel the timeout when the measure completes.
        once.onComplete { mainHandler.removeCallbacks(timeoutRunnable) }
        mainHandler.postDelayed(timeoutRunnable, 60000L)

        try {
            ServiceSdkCommandV2.instantMeasurement(type, 1, StartMeasureCallback(once, type))
        } catch (e: Exception) {
            once.call(Result.failure(e))
        }
    }

    private fun startMeasureResult(
        completion: (Result<Map<String, Any?>>) -> Unit,
        result: Result<Map<String, Any?>>,
        serialContinuation: () -> Boolean,
        sessionEpoch: Int,
        sessionMac: String?,
    ) {
                // Nothing reaches onMeasureResult, and the caller gets no success, when the
                // session changed in the meantime.
                if (!startMeasureOwnsSession(
                        serialContinuation, sessionEpoch, sessionMac
                    )
                ) {
                    completion(Result.failure(SessionSupersededException()))
                } else {
                    val map = result.getOrNull()
                    if (map != null && map["success"] == true) {
                        // Forward successful measurement results to the listener
                        onMeasureResult?.invoke(map)
                    }
                    completion(result)
                }
    }

    /**
     * Each condition fails closed; a throwing BtHelper.mac() counts as a mismatch.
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

        // requestHex is called synchronously with a 5000 ms argument, so the calling thread waits
        // for the ring's answer before the reply is posted. Throwable is caught, so any error
        // becomes a failed Result.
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
        mainHandler.post {
            if (serialContinuation()) {
                completion(outcome)
            } else {
                completion(Result.failure(SessionSupersededException()))
            }
        }
    }

    override fun sendStopMeasureCommand(type: Int) {
        // Fire-and-forget: send stop measure command to ring without waiting for callback.
        if (!isConnected()) {
            Log.w(TAG, "sendStopMeasureCommand: ring not connected")
            return
        }
        Log.d(TAG, "sendStopMeasureCommand: sending stop to ring, type=$type")
        // The vendor callback only receives the outcome; the caller gets nothing.
        ServiceSdkCommandV2.instantMeasurement(
            type,
            2,
            StopMeasureResultCallback()
        )
    }

    // ==================== Sleep Data ====================

    private fun mapEiotSleepRecordToFlutter(rec: SleepRecord): Map<String, Any> {
        // Times go from milliseconds to seconds, except sleepIdMs, which keeps the raw id;
        // notWornDuration is always 0.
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

        val details = (rec.sleepDetails ?: emptyList()).map { stage ->
            mapOf<String, Any>(
                "sleepMode" to stage.mode,
                "timestamp" to (stage.time / 1000).toInt(),
                "timestampStr" to formatTimestamp(stage.time)
            )
        }

        return mapOf("summary" to summary, "details" to details)
    }

    /**
     * A single sleepData delivery completes the query; 12 s without one times out.
     */
    override fun fetchSleepData(timestamp: Long, completion: (Result<Map<String, Any?>>) -> Unit) {
        if (!isConnected()) {
            completion(Result.failure(Exception("Ring not connected")))
            return
        }
        val serialContinuation = SerialQueue.shared.captureContinuation()
        val diagnosticFields = NativeCallDiagnostics.current?.diagnosticFields ?: ""
        val sessionEpoch = connectAttempt
        val sessionMac = connectedMac
        if (!fetchSleepDataOwnsSession(
                serialContinuation, sessionEpoch, sessionMac
            )) {
            completion(Result.failure(SessionSupersededException()))
            return
        }
        val guard = OnceGuard<Result<Map<String, Any?>>> { result ->
            mainHandler.post {
                if (fetchSleepDataOwnsSession(
                        serialContinuation, sessionEpoch, sessionMac
                    )) {
                // Duplicates are records whose maps are equal; the counts are only logged.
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
        guard.onComplete { mainHandler.removeCallbacks(timeoutRunnable) }
        mainHandler.postDelayed(timeoutRunnable, 12_000L)
        try {
            ServiceSdkCommandV2.getSleepData(timestamp, object : SleepDataCallback {
                override fun sleepData(bean: MutableList<SleepRecord>) {
                    val records = bean.map { mapEiotSleepRecordToFlutter(it) }
                    mainHandler.post {
                        if (!guard.isCompleted) {
                            guard.call(Result.success(mapOf("records" to records)))
                        }
                    }
                }
            })
        } catch (e: Exception) {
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
        // currentSportId is set before the command, so a second startSport replaces it and the
        // first request's reply turns superseded; the id is the start time in milliseconds.
        currentSportType = type
        currentSportId = System.currentTimeMillis()
        val sportId = currentSportId
        val sportType = currentSportType
        val serialContinuation = SerialQueue.shared.captureContinuation()
        val sessionMac = connectedMac
        // Each sport operation wraps its completion the same way: the guard's first result is
        // posted again and checked against the captured continuation, sport id and MAC, and
        // becomes SessionSupersededException when any of them changed.
        val guard = OnceGuard<Result<Map<String, Any?>>> { result ->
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
        // 15 s timeout; the guard delivers whichever of callback or timeout comes first.
        mainHandler.postDelayed({
            guard.call(Result.failure(Exception("sportStart timed out")))
        }, 15_000L)
    }

    /**
     * Uses currentSportId instead of the epoch, so the answer belongs to this request only while
     * the same sport is current.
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
        // Refuses when no sport id is recorded, for example after querySportStatus reported a
        // sport but left the id at 0.
        if (sportId == 0L) {
            completion(Result.failure(Exception("No active sport")))
            return
        }
        val sportType = currentSportType
        val serialContinuation = SerialQueue.shared.captureContinuation()
        val sessionMac = connectedMac
        val guard = OnceGuard<Result<Boolean>> { result ->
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

    /**
     * Same checks and 10 s timeout as pauseSport.
     */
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
        val guard = OnceGuard<Result<Boolean>> { result ->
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

    // ===== Sport Control Supplement =====

    override fun stopSport(completion: (Result<Boolean>) -> Unit) {
        // Polling stops before any check, so even a refused stop ends the heartbeat.
        stopSportPolling()
        Log.i("RingSDK.Android", "stopSport: polling stopped")

        if (!isConnected()) {
            completion(Result.failure(Exception("Ring not connected")))
            return
        }
        if (currentSportId == 0L) {
            completion(Result.failure(Exception("No active sport")))
            return
        }
        val sportId = currentSportId
        val sportType = currentSportType
        val capturedEpoch = SerialQueue.shared.captureContinuation()
        val requestedMac = connectedMac
        val callback = OnceGuard<Result<Boolean>> { result ->
            mainHandler.post {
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
                    // A result of 1 is success. currentSportId stays set after a successful stop;
                    // syncSportData or abandonSport clear it.
                    callback.call(Result.success(result == 1))
                }
            }
        }, StopSportCallback())

        mainHandler.postDelayed({
            callback.call(Result.failure(Exception("stopSport timed out")))
        }, 10_000)
    }

    // The request still owns the session only while its queue continuation is live, the same
    // sport is active and the ring it was sent to is still the connected one.
    private fun stopSportOwnsSession(canContinue: () -> Boolean, sportId: Long, requestedMac: String?): Boolean {
        if (!canContinue() || !isConnected() || currentSportId != sportId) return false
        if (requestedMac.isNullOrBlank()) return false
        if (!requestedMac.equals(connectedMac, ignoreCase = true)) return false
        val liveMac = try {
            BtHelper.mac()
        } catch (e: Exception) {
            null
        }
        return requestedMac.equals(liveMac, ignoreCase = true)
    }

    /**
     * Times out with an empty success instead of a failure.
     */
    override fun syncSportData(completion: (Result<Map<String, Any?>>) -> Unit) {
        if (!isConnected()) {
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
                    // No record yields an empty summary and empty details.
                    if (sportRecord == null) {
                        callback.call(Result.success(
                            mapOf("summary" to emptyMap<String, Any>(), "details" to emptyList<Map<String, Any>>())
                        ))
                        return@post
                    }
                    Log.d("[RingSDK][Adapter]", "syncSport summary received")
                    // startTime is sent in seconds.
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
                    callback.call(Result.success(mapOf("summary" to summaryMap, "details" to detailsList)))
                }
            }
        })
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
        if (!canContinue() || !isConnected()) return false
        if (requestedMac.isNullOrBlank()) return false
        if (!requestedMac.equals(connectedMac, ignoreCase = true)) return false
        val liveMac = try {
            BtHelper.mac()
        } catch (e: Exception) {
            null
        }
        return requestedMac.equals(liveMac, ignoreCase = true)
    }

    /**
     * 10 s deadline; queryOngoingSportFast uses 5 s.
     */
    override fun queryOngoingSport(completion: (Result<Map<String, Any?>>) -> Unit) {
        querySportStatus(deadlineMs = 10_000, completion = completion)
    }

    override fun queryOngoingSportFast(completion: (Result<Map<String, Any?>>) -> Unit) {
        querySportStatus(deadlineMs = 5_000, completion = completion)
    }

    private fun querySportStatus(
        deadlineMs: Long,
        completion: (Result<Map<String, Any>>) -> Unit
    ) {
        if (!isConnected()) {
            completion(Result.failure(Exception("Ring not connected")))
            return
        }
        val capturedEpoch = SerialQueue.shared.captureContinuation()
        val attempt = connectAttempt
        val requestedMac = connectedMac
        val callback = OnceGuard<Result<Map<String, Any>>>(completion)
        // A second query while the first is unanswered fails at once. request() releases the slot
        // and runs only when the status arrives, so a timed-out query keeps the slot until the
        // vendor answers.
        val request = sportQuerySlot.acquire()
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
        // Right after a successful acquire the slot holds this request, so the snapshot exists.
        val snapshot = checkNotNull(sportQuerySlot.snapshot())
        val startedAt = System.nanoTime()
        nativeLog(
            "D",
            "reason_code=vendor_query_started attempt=$attempt vendor_request_id=${snapshot.requestId}",
        )
        // After 20 s it only logs, and only if this request still holds the slot.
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
            override fun status(bean: SportStatus) {
                val sportType = bean.sportType
                val duration = bean.duration
                val steps = bean.steps
                val dis = bean.distance
                val cal = bean.calories
                mainHandler.post {
                    request()
                    mainHandler.removeCallbacks(tailTimeout)
                    if (!capturedEpoch() || !connectionEpoch.permits(attempt)) {
                        callback.call(Result.failure(SessionSupersededException()))
                        return@post
                    }
                    // Type 0 clears the local sport. Another type is adopted, but currentSportId
                    // keeps its value, which is 0 when no sport was started here, so pause and
                    // resume then refuse.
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
                    val elapsedMs = (System.nanoTime() - startedAt) / 1_000_000
                    nativeLog(
                        "D",
                        "reason_code=vendor_query_terminal_success attempt=$attempt " +
                            "vendor_request_id=${snapshot.requestId} elapsed_ms=$elapsedMs",
                    )
                }
            }
        })
        // Deadline failure; it is reported as superseded instead when the session moved.
        mainHandler.postDelayed({
            if (!capturedEpoch() || !connectionEpoch.permits(attempt)) {
                callback.call(Result.failure(SessionSupersededException()))
                return@postDelayed
            }
            callback.call(Result.failure(Exception("Sport status query timed out")))
        }, deadlineMs)
    }

    /**
     * Sends the same sportStop as stopSport, but on result 1 it also clears currentSportId.
     */
    override fun abandonSport(completion: (Result<Boolean>) -> Unit) {
        if (!isConnected()) {
            completion(Result.failure(Exception("Ring not connected")))
            return
        }
        if (currentSportId == 0L) {
            completion(Result.failure(Exception("No sport to abandon")))
            return
        }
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
                    // Also refuses when another sport replaced this one before the answer came.
                    if (!abandonSportOwnsSession(capturedEpoch, requestedMac) || currentSportId != sportId) {
                        callback.call(Result.failure(SessionSupersededException()))
                        return@post
                    }
                    if (result == 1) currentSportId = 0L
                    callback.call(Result.success(result == 1))
                }
            }
        }, AbandonSportCallback())

        mainHandler.postDelayed({
            if (callback.isCompleted) return@postDelayed
            callback.call(Result.failure(Exception("abandonSport timed out")))
        }, 10_000)
    }

    // The request still owns the session only while its queue continuation is live and the
    // ring it was sent to is still the connected one.
    private fun abandonSportOwnsSession(canContinue: () -> Boolean, requestedMac: String?): Boolean {
        if (!canContinue() || !isConnected()) return false
        if (requestedMac.isNullOrBlank()) return false
        if (!requestedMac.equals(connectedMac, ignoreCase = true)) return false
        val liveMac = try {
            BtHelper.mac()
        } catch (e: Exception) {
            null
        }
        return requestedMac.equals(liveMac, ignoreCase = true)
    }

    // ==================== Stop & Get Sport Record ====================

    override fun stopAndGetRecordSport(completion: (Result<Map<String, Any?>>) -> Unit) {
        // When unlinked, it returns an empty record as success, synchronously.
        if (!isConnected()) {
            Log.w(TAG, "stopAndGetRecordSport: not connected, returning empty")
            completion(Result.success(mapOf("summary" to emptyMap<String, Any>(), "details" to emptyList<Any>())))
            return
        }

        val sessionSequence = SerialQueue.shared.captureContinuation()
        val session = connectAttempt
        val mac = connectedMac
        // Captured before the local sport is cleared below.
        val sportId = currentSportId
        val sportType = currentSportType
        Log.i(TAG, ">>> stopAndGetRecordSport")
        stopSportPolling()

        val guard = OnceGuard<Result<Map<String, Any?>>> { result ->
            mainHandler.post {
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

        // No sport: complete with an empty record through the guard.
        if (sportId == 0L) {
            Log.i(TAG, "stopAndGetRecordSport: no active sport, returning empty")
            currentSportId = 0
            currentSportType = 0
            guard.call(
                Result.success(mapOf("summary" to emptyMap<String, Any>(), "details" to emptyList<Any>())),
            )
            return
        }

        // Cleared before the command, so other sport calls see no sport even if the stop fails.
        currentSportId = 0
        currentSportType = 0

        // Track stopResult callback
        val stopResultReceived = Ref.BooleanRef()
        // Track the sport record callback
        val recordReceived = Ref.BooleanRef()
        // Store the actual record data when available
        val recoveredRecord = Ref.ObjectRef<SportRecord?>()

        // Two answers are awaited: the stop result here, and the record through
        // StopAndGetRecordSportCallback, which shares the flags and completes through
        // stopAndGetRecordSportTryComplete.
        ServiceSdkCommandV2.sportStop(
            sportType,
            sportId,
            object : ICallback {
                override fun result(value: Int) {
                    mainHandler.post {
                        // Duplicate stop results are ignored.
                        if (guard.isCompleted || stopResultReceived.element) return@post
                        stopResultReceived.element = true
                        Log.i(TAG, "sportStop result=$value")
                        stopAndGetRecordSportTryComplete(
                            guard, stopResultReceived, recordReceived, recoveredRecord,
                            sessionSequence, session, mac)
                    }
                }
            },
            StopAndGetRecordSportCallback(
                this, guard, recordReceived, recoveredRecord, stopResultReceived,
                sessionSequence, session, mac),
        )

        // If the session is still the same after 15 s, an empty record is delivered as success.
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

    /**
     * Called by either answer. It completes only once both flags are set, and fails as superseded
     * as soon as the session check fails.
     */
    internal fun stopAndGetRecordSportTryComplete(
        guard: OnceGuard<Result<Map<String, Any?>>>,
        stopResultReceived: Ref.BooleanRef,
        recordReceived: Ref.BooleanRef,
        recoveredRecord: Ref.ObjectRef<SportRecord?>,
        sessionSequence: () -> Boolean,
        session: Int,
        mac: String?,
    ) {
            if (guard.isCompleted) return
            if (!sessionSequence() || !connectionEpoch.permits(session) || !isConnected() ||
                mac.isNullOrBlank() || !mac.equals(connectedMac, ignoreCase = true) ||
                !mac.equals(try { BtHelper.mac() } catch (e: Exception) { null }, ignoreCase = true)
            ) {
                guard.call(Result.failure(SessionSupersededException()))
                return
            }
            if (!stopResultReceived.element || !recordReceived.element) return

            // Both answers arrived but there is no record: empty success.
            val record = recoveredRecord.element
            if (record == null) {
                // Both callbacks arrived without a record
                guard.call(
                    Result.success(mapOf("summary" to emptyMap<String, Any>(), "details" to emptyList<Any>())),
                )
                return
            }

            // Unlike syncSportData, this summary also carries sportId.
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

    // ==================== Sport Polling (Heartbeat) ====================

    internal fun startSportPolling() {
        // First tick after SPORT_HEARTBEAT_INTERVAL_MS, replacing any earlier polling.
        stopSportPolling()
        val runnable = SportPollingRunnable(this)
        sportPollingRunnable = runnable
        mainHandler.postDelayed(runnable, SPORT_HEARTBEAT_INTERVAL_MS)
    }

    internal fun stopSportPolling() {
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

    /**
     * Inverse for bits 0 to 6; higher bits are ignored. Example: mask 65 gives "1000001".
     */
    private fun bitmaskToRepeatsCharArray(bitmask: Int): CharArray {
        val repeats = CharArray(7) { '0' }
        for (i in 0 until 7) {
            if (bitmask and (1 shl i) != 0) {
                repeats[i] = '1'
            }
        }
        return repeats
    }

    /**
     * A silent ring yields an empty list after CALLBACK_TIMEOUT_MS instead of an error.
     */
    override fun getAlarms(completion: (Result<List<Map<String, Any?>>>) -> Unit) {
        if (!isConnected()) {
            completion(Result.failure(Exception("Ring not connected")))
            return
        }

        val guard = OnceGuard<Result<List<Map<String, Any>>>> { result ->
            mainHandler.post { completion(result) }
        }
        // Alarm time is minutes since midnight: 450 gives hour 7 and minute 30.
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
        // For example, -3 and 0 become 1, and 7 becomes 5.
        return if (rawIndex < 1) 1 else rawIndex.coerceAtMost(ALARM_MAX_ID)
    }

    override fun setAlarm(alarm: Map<String, Any?>, completion: (Result<Boolean>) -> Unit) {
        if (!isConnected()) {
            completion(Result.failure(Exception("Ring not connected")))
            return
        }

        // An absent index reads as 0, which clamps to slot 1 and marks the alarm as new.
        val rawIndex = (alarm["index"] as? Number)?.toInt() ?: 0
        val alarmId = clampAlarmId(rawIndex)
        val hour = (alarm["hour"] as? Number)?.toInt() ?: 0
        val minute = (alarm["minute"] as? Number)?.toInt() ?: 0
        val repeatDays = (alarm["repeatDays"] as? Number)?.toInt() ?: 0
        // Use the explicit isNew flag if present; otherwise a raw index below 1 means a new alarm
        val isNew = (alarm["isNew"] as? Boolean) ?: (rawIndex < 1)
        val duration = (alarm["duration"] as? Number)?.toInt() ?: 5

        // opType 1 creates and 3 updates; deleteAlarm uses 2. Time is hour * 60 + minute, so 7:30
        // is 450.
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

        val alarmId = clampAlarmId(index)
        // Deletion sends a blank model in which only the id and opType 2 carry meaning.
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

	// ----- Alarm -----
	override fun enableAlarm(index: Int, enabled: Boolean, completion: (Result<Boolean>) -> Unit) {
		// Reads the alarm list, flips the matching alarm and writes it back with opType 3. Both
		// round trips share one 10 s timeout, and an unknown id fails.
		if (!isConnected()) { completion(Result.failure(Exception("Ring not connected"))); return }
		val targetId = clampAlarmId(index)
		val guard = OnceGuard<Result<Boolean>> { result ->
			mainHandler.post { completion(result) }
		}
		ServiceSdkCommandV2.getVibrateAlarm { list ->
			val alarm = list.find { it.id == targetId }
			if (alarm != null) {
				alarm.isOpen = if (enabled) 1 else 0
				alarm.opType = 3
				Log.d("RingSDK.Android", "enableAlarm: id=$targetId enabled=$enabled")
				ServiceSdkCommandV2.setVibrateAlarm(alarm, EnableAlarmCallback(guard))
			} else {
				guard.call(Result.failure(Exception("Alarm id=$targetId not found")))
			}
		}
		mainHandler.postDelayed({
			guard.call(Result.failure(Exception("enableAlarm timed out")))
		}, 10_000L)
	}

	/**
	 * Answers false unless this session owns the ring, the 5 s deadline has not passed and the
	 * serial queue is idle; the check runs before enqueue and again when the job runs.
	 */
	internal fun requestNotificationVibration(type: Int, completion: (Boolean) -> Unit) {
		val owner = connectedMac
		val capturedConnectAttempt = connectAttempt
		val deadlineNanos = System.nanoTime() + 5_000_000_000L
		mainHandler.post {
			if (!requestNotificationVibrationOwnsSession(this, capturedConnectAttempt, owner) ||
				System.nanoTime() >= deadlineNanos
			) {
				nativeLog("D", "notification_vibration reason_code=notification_owner_not_ready")
				completion(false)
				return@post
			}

			val recipient = NotificationVibrationRecipientResult(
				completion = completion,
				adapter = this,
				attempt = capturedConnectAttempt,
				target = owner
			)
			// enqueueIfIdle refuses instead of waiting behind other work, and the caller sees that
			// as false.
			val admitted = SerialQueue.shared.enqueueIfIdle(
				timeoutMs = 5_000L,
				label = "notificationVibration",
				result = recipient
			) { respond ->
				if (!requestNotificationVibrationOwnsSession(this, capturedConnectAttempt, owner) ||
					System.nanoTime() >= deadlineNanos
				) {
					respond(false)
					return@enqueueIfIdle
				}
				try {
					ServiceSdkCommandV2.callVibrationExperience(type, NotificationVibrationAcceptedCallback(respond))
				} catch (_: Exception) {
					nativeLog("W", "notification_vibration reason_code=notification_dispatch_failed")
					respond(false)
				}
			}
			if (!admitted) {
				nativeLog("D", "notification_vibration reason_code=notification_queue_busy")
				completion(false)
			}
		}
	}

	override fun testVibration(type: Int, completion: (Result<Boolean>) -> Unit) {
		if (!isConnected()) { completion(Result.failure(Exception("Ring not connected"))); return }
		val guard = OnceGuard<Result<Boolean>> { result ->
			mainHandler.post { completion(result) }
		}
		ServiceSdkCommandV2.callVibrationExperience(type, TestVibrationCallback(guard))
		// After 2 s the call reports success even without a vendor answer.
		mainHandler.postDelayed({ guard.call(Result.success(true)) }, 2_000L)
	}

	// ----- Vibration switches -----
	override fun getVibrationSwitches(completion: (Result<List<Map<String, Any?>>>) -> Unit) {
		// A silent ring yields an empty list after 10 s.
		if (!isConnected()) { completion(Result.failure(Exception("Ring not connected"))); return }
		val guard = OnceGuard<Result<List<Map<String, Any?>>>> { result ->
			mainHandler.post { completion(result) }
		}
		ServiceSdkCommandV2.getVibrateToggle(0) { models ->
			val result = models.map { m ->
				mapOf<String, Any?>("type" to m.type, "isOn" to (m.status == 1))
			}
			guard.call(Result.success(result))
		}
		mainHandler.postDelayed({
			guard.call(Result.success(emptyList()))
		}, 10_000L)
	}

	override fun setVibrationSwitches(
		switches: List<Map<String, Any?>>,
		completion: (Result<Boolean>) -> Unit
	) {
		if (!isConnected()) { completion(Result.failure(Exception("Ring not connected"))); return }
		// An absent type becomes 0; isOn maps to 1 or 0.
		val sdkModels = switches.map { map ->
			VibrateToggleModel(
				(map["type"] as? Number)?.toInt() ?: 0,
				if (map["isOn"] as? Boolean == true) 1 else 0
			)
		}
		val guard = OnceGuard<Result<Boolean>> { result ->
			mainHandler.post { completion(result) }
		}
		ServiceSdkCommandV2.setVibrateToggle(sdkModels, SetVibrationSwitchesCallback(guard))
		mainHandler.postDelayed({
			guard.call(Result.failure(Exception("setVibrationSwitches timed out")))
		}, 10_000L)
	}

	// ----- Vibration config -----
	override fun getVibrationConfig(index: Int, completion: (Result<List<Map<String, Any?>>>) -> Unit) {
		// A silent ring yields an empty list after 10 s.
		if (!isConnected()) { completion(Result.failure(Exception("Ring not connected"))); return }
		val guard = OnceGuard<Result<List<Map<String, Any?>>>> { result ->
			mainHandler.post { completion(result) }
		}
		ServiceSdkCommandV2.getVibrationMode(index, VibrationConfigCallback(guard))
		mainHandler.postDelayed({
			guard.call(Result.success(emptyList()))
		}, 10_000L)
	}

	override fun setVibrationConfig(config: Map<String, Any?>, completion: (Result<Boolean>) -> Unit) {
		if (!isConnected()) { completion(Result.failure(Exception("Ring not connected"))); return }
		// index falls back to modeNo, then to 1; times, duration and interval default to 3, 5 and
		// 5.
		val index = ((config["index"] ?: config["modeNo"]) as? Number)?.toInt() ?: 1
		val times = (config["times"] as? Number)?.toInt() ?: 3
		val duration = (config["duration"] as? Number)?.toInt() ?: 5
		val interval = (config["interval"] as? Number)?.toInt() ?: 5
		val bean = VibrationModeBean(index, times, duration, interval)
		val guard = OnceGuard<Result<Boolean>> { result ->
			mainHandler.post { completion(result) }
		}
		ServiceSdkCommandV2.setVibrationMode(bean, SetVibrationConfigCallback(guard))
		mainHandler.postDelayed({
			guard.call(Result.failure(Exception("setVibrationConfig timed out")))
		}, 10_000L)
	}

	// ----- Health Warning -----
	override fun getHealthWarnings(type: Int?, all: Boolean, completion: (Result<List<Map<String, Any?>>>) -> Unit) {
		if (!isConnected()) { completion(Result.failure(Exception("Ring not connected"))); return }
		// all, or a null type, queries type 0.
		val queryType = if (all || type == null) 0 else type
		val guard = OnceGuard<Result<List<Map<String, Any?>>>> { result ->
			mainHandler.post { completion(result) }
		}
		ServiceSdkCommandV2.getVibrateWaining(queryType) { models ->
			val result = models.map { m ->
				mapOf<String, Any?>(
					"type" to m.type,
					"highSwitchOn" to (m.tooHighToggle == 1),
					"highThreshold" to m.tooHighValue,
					"lowSwitchOn" to (m.tooLowToggle == 1),
					"lowThreshold" to m.tooLowValue
				)
			}
			guard.call(Result.success(result))
		}
		mainHandler.postDelayed({
			guard.call(Result.success(emptyList()))
		}, 10_000L)
	}

	override fun setHealthWarning(setting: Map<String, Any?>, completion: (Result<Boolean>) -> Unit) {
		if (!isConnected()) { completion(Result.failure(Exception("Ring not connected"))); return }
		// An absent type becomes 1; absent thresholds become 0, and absent switches are off.
		val type = (setting["type"] as? Number)?.toInt() ?: 1
		val highSwitchOn = setting["highSwitchOn"] as? Boolean == true
		val highThreshold = (setting["highThreshold"] as? Number)?.toInt() ?: 0
		val lowSwitchOn = setting["lowSwitchOn"] as? Boolean == true
		val lowThreshold = (setting["lowThreshold"] as? Number)?.toInt() ?: 0
		val sdkModel = VibrateWainingModel(
			type,
			if (highSwitchOn) 1 else 0, highThreshold,
			if (lowSwitchOn) 1 else 0, lowThreshold
		)
		val guard = OnceGuard<Result<Boolean>> { result ->
			mainHandler.post { completion(result) }
		}
		ServiceSdkCommandV2.setVibrateWarning(sdkModel, SetHealthWarningCallback(guard))
		mainHandler.postDelayed({
			guard.call(Result.failure(Exception("setHealthWarning timed out")))
		}, 10_000L)
	}

	// ----- Notification Records -----
	// The notifications sent to the ring, as CareringNotificationListenerService logs them (flutter.vibration_log).
	override fun getNotificationRecords(completion: (Result<List<Map<String, Any?>>>) -> Unit) {
		// Reads the JSON array stored under flutter.vibration_log. A parse error becomes a failed
		// Result through runCatching, and with no context the value reads as an empty array.
		// Nested objects stay as JSONObject or JSONArray values.
		val records = runCatching {
			val log = JSONArray(appContext?.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
				?.getString("flutter.vibration_log", "[]") ?: "[]")
			List(log.length()) { i -> log.getJSONObject(i).let { e -> e.keys().asSequence().associateWith { e.get(it) } } }
		}
		mainHandler.post { completion(records) }
	}

	// ----- Touch State -----
	override fun getTouchState(completion: (Result<Map<String, Any?>>) -> Unit) {
		if (!isConnected()) { completion(Result.failure(Exception("Ring not connected"))); return }
		val guard = OnceGuard<Result<Map<String, Any?>>> { result ->
			mainHandler.post { completion(result) }
		}
		// TouchStateCallback answers through the guard within 10 s.
		ServiceSdkCommandV2.getDeviceSmartTouchMode(TouchStateCallback(guard, this))
		mainHandler.postDelayed({ guard.call(Result.failure(Exception("getTouchState timed out"))) }, 10_000L)
	}

    // MARK: - Touch

    override fun setTouchState(state: Map<String, Any?>, completion: (Result<Boolean>) -> Unit) {
        if (!isConnected()) {
            completion(Result.failure(Exception("Ring not connected")))
            return
        }
        // enabled defaults to true; mode codes outside the mapped set become 0.
        val dartMode = (state["mode"] as? Number)?.toInt() ?: 0
        val enabled = state["enabled"] as? Boolean ?: true
        val touchAppSwitch = if (enabled) 1 else 0

        // Dart mode 到 Android DeviceSmartTouchMode 的映射
        val androidMode = dartTouchModeToAndroid(dartMode)

        // Built from a default instance with only the switch and the mode replaced.
        val deviceMode = DeviceSmartTouchMode().copy(
            touchAppSwitch = touchAppSwitch,
            touchMode = androidMode
        )

        // The guard passes on only the first of answer or 10 s timeout, and both go through
        // mainHandler.
        val once = OnceGuard<Result<Boolean>> { result -> mainHandler.post { completion(result) } }
        nativeLog("I", "setTouchState: dartMode=$dartMode, androidMode=$androidMode, enabled=${touchAppSwitch != 0}, touchAppSwitch=${deviceMode.touchAppSwitch}, touchMode=${deviceMode.touchMode}")
        ServiceSdkCommandV2.setDeviceSmartTouchMode(deviceMode, object : BCallback {
            override fun result(success: Boolean) {
                nativeLog("I", "setTouchState result: $success")
                once.call(Result.success(success))
            }
        })
        mainHandler.postDelayed({ once.call(Result.failure(Exception("setTouchState timed out"))) }, 10000)
    }

    override fun getTouchSensitivity(completion: (Result<String>) -> Unit) {
        if (!isConnected()) {
            completion(Result.failure(Exception("Ring not connected")))
            return
        }
        val once = OnceGuard<Result<String>> { result -> mainHandler.post { completion(result) } }
        ServiceSdkCommandV2.getTouchVideoOpMode(
            object : ICallback {
                override fun result(value: Int) {
                    val mode = value
                    // Unknown codes read as medium.
                    val result = when (mode) {
                        0 -> "medium"
                        1 -> "fast"
                        2 -> "slow"
                        else -> "medium"
                    }
                    once.call(Result.success(result))
                }
            }
        )
        mainHandler.postDelayed({ once.call(Result.failure(Exception("getTouchSensitivity timed out"))) }, 10000)
    }

    override fun setTouchSensitivity(mode: String, completion: (Result<Boolean>) -> Unit) {
        if (!isConnected()) {
            completion(Result.failure(Exception("Ring not connected")))
            return
        }
        // "slow" sends 2 and "medium" sends 0. Every other string, including unknown values, sends 1.
        val androidMode = when (mode) {
            "slow" -> 2
            "medium" -> 0
            "fast" -> 1
            else -> 1
        }
        val once = OnceGuard<Result<Boolean>> { result -> mainHandler.post { completion(result) } }
        ServiceSdkCommandV2.sendTouchVideoOpMode(androidMode, SetTouchSensitivityCallback(once))
        mainHandler.postDelayed({ once.call(Result.failure(Exception("setTouchSensitivity timed out"))) }, 10000)
    }

    override fun getTouchSleepStatus(completion: (Result<Boolean>) -> Unit) {
        if (!isConnected()) {
            completion(Result.failure(Exception("Ring not connected")))
            return
        }
        val once = OnceGuard<Result<Boolean>> { result -> mainHandler.post { completion(result) } }
        ServiceSdkCommandV2.getTouchSleepSwitch(TouchSleepStatusCallback(once))
        mainHandler.postDelayed({ once.call(Result.failure(Exception("getTouchSleepStatus timed out"))) }, 10000)
    }

    override fun setTouchSleepStatus(enabled: Boolean, completion: (Result<Boolean>) -> Unit) {
        if (!isConnected()) {
            completion(Result.failure(Exception("Ring not connected")))
            return
        }
        val once = OnceGuard<Result<Boolean>> { result -> mainHandler.post { completion(result) } }
        ServiceSdkCommandV2.setTouchSleepSwitch(if (enabled) 1 else 0, SetTouchSleepStatusCallback(once))
        mainHandler.postDelayed({ once.call(Result.failure(Exception("setTouchSleepStatus timed out"))) }, 10000)
    }

    override fun getTouchWorkingState(completion: (Result<String>) -> Unit) {
        if (!isConnected()) {
            completion(Result.failure(Exception("Ring not connected")))
            return
        }
        val once = OnceGuard<Result<String>> { result -> mainHandler.post { completion(result) } }
        ServiceSdkCommandV2.getTouchWorkState(object : ICallback {
            override fun result(value: Int) {
                // Unknown codes read as awake.
                val stateStr = when (value) {
                    0 -> "awake"
                    1 -> "sleep"
                    else -> "awake"
                }
                once.call(Result.success(stateStr))
            }
        })
        mainHandler.postDelayed({ once.call(Result.failure(Exception("getTouchWorkingState timed out"))) }, 10000)
    }

    override fun setTouchWorkingState(state: String, completion: (Result<Boolean>) -> Unit) {
        if (!isConnected()) {
            completion(Result.failure(Exception("Ring not connected")))
            return
        }
        // Any string other than "sleep" sends 0.
        val androidState = if (state == "sleep") 1 else 0
        val once = OnceGuard<Result<Boolean>> { result -> mainHandler.post { completion(result) } }
        ServiceSdkCommandV2.setTouchWorkState(androidState, SetTouchWorkingStateCallback(once))
        mainHandler.postDelayed({ once.call(Result.failure(Exception("setTouchWorkingState timed out"))) }, 10000)
    }

    override fun getTouchEventReporting(completion: (Result<Boolean>) -> Unit) {
        if (!isConnected()) {
            completion(Result.failure(Exception("Ring not connected")))
            return
        }
        val once = OnceGuard<Result<Boolean>> { result -> mainHandler.post { completion(result) } }
        ServiceSdkCommandV2.getTouchEventReportSwitch(TouchEventReportingCallback(once))
        mainHandler.postDelayed({ once.call(Result.failure(Exception("getTouchEventReporting timed out"))) }, 10000)
    }

    override fun setTouchEventReporting(enabled: Boolean, completion: (Result<Boolean>) -> Unit) {
        if (!isConnected()) {
            completion(Result.failure(Exception("Ring not connected")))
            return
        }
        val once = OnceGuard<Result<Boolean>> { result -> mainHandler.post { completion(result) } }
        ServiceSdkCommandV2.setTouchEventReportSwitch(if (enabled) 1 else 0, SetTouchEventReportingCallback(once))
        mainHandler.postDelayed({ once.call(Result.failure(Exception("setTouchEventReporting timed out"))) }, 10000)
    }

    // MARK: - Pair

    override fun pairDevice(mac: String, completion: (Result<Boolean>) -> Unit) {
        // Succeeds at once when already bonded; otherwise it waits up to 30 s for a bond
        // broadcast.
        nativeLog("I", "pairDevice: mac=[redacted]")
        try {
            val bluetoothManager = appContext?.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            val bluetoothAdapter = bluetoothManager?.adapter
            if (bluetoothAdapter == null) {
                nativeLog("E", "pairDevice: Bluetooth not available")
                completion(Result.failure(Exception("Bluetooth not available")))
                return
            }
            val device = bluetoothAdapter.getRemoteDevice(mac)
            if (device == null) {
                nativeLog("E", "pairDevice: Device not found for mac=[redacted]")
                completion(Result.failure(Exception("Device not found")))
                return
            }
            // 已配对则直接返回成功
            if (device.bondState == BluetoothDevice.BOND_BONDED) {
                nativeLog("I", "pairDevice: already bonded, mac=[redacted]")
                completion(Result.success(true))
                return
            }
            // The receiver and the timeout both run on the main thread, so this plain flag decides
            // which one completes.
            var resolved = false
            var receiver: BroadcastReceiver? = null
            val timeoutRunnable = Runnable {
                if (resolved) return@Runnable
                resolved = true
                nativeLog("W", "pairDevice: timed out after 30s, mac=[redacted]")
                try {
                    receiver?.let { appContext?.unregisterReceiver(it) }
                } catch (_: Exception) {}
                mainHandler.post {
                    completion(Result.failure(Exception("Pairing timed out")))
                }
            }
            // 注册 BroadcastReceiver 监听配对结果
            val filter = IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: android.content.Intent?) {
                    val action = intent?.action ?: return
                    if (action == BluetoothDevice.ACTION_BOND_STATE_CHANGED) {
                        val dev = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                        // The address is compared exactly, so mac must be in the platform's
                        // uppercase colon form to match.
                        if (dev?.address != mac) return
                        val bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE)
                        val previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_NONE)
                        nativeLog("I", "pairDevice: bond state changed previous=$previousBondState new=$bondState, mac=[redacted]")
                        if (bondState == BluetoothDevice.BOND_BONDED) {
                            if (!resolved) {
                                resolved = true
                                mainHandler.removeCallbacks(timeoutRunnable)
                                try {
                                    context?.unregisterReceiver(this)
                                } catch (_: Exception) {}
                                nativeLog("I", "pairDevice: bond success, mac=[redacted]")
                                completion(Result.success(true))
                            }
                        } else if (previousBondState == BluetoothDevice.BOND_BONDING && bondState == BluetoothDevice.BOND_NONE) {
                            if (!resolved) {
                                resolved = true
                                mainHandler.removeCallbacks(timeoutRunnable)
                                try {
                                    context?.unregisterReceiver(this)
                                } catch (_: Exception) {}
                                nativeLog("E", "pairDevice: bond failed (BONDING→NONE), mac=[redacted]")
                                completion(Result.success(false))
                            }
                        }
                    }
                }
            }
            // Registered before createBond so no broadcast is missed.
            appContext?.registerReceiver(receiver, filter)
            mainHandler.postDelayed(timeoutRunnable, 30000)
            // 发起配对
            nativeLog("I", "pairDevice: calling createBond for mac=[redacted]")
            try {
                val started = device.createBond()
                // createBond returning false fails at once and undoes the receiver and the
                // timeout.
                if (!started) {
                    nativeLog("E", "pairDevice: createBond returned false for mac=[redacted]")
                    mainHandler.removeCallbacks(timeoutRunnable)
                    try {
                        appContext?.unregisterReceiver(receiver)
                    } catch (_: Exception) {}
                    completion(Result.failure(Exception("Failed to start pairing")))
                }
            } catch (e: SecurityException) {
                nativeLog("E", "pairDevice: SecurityException - ${e.javaClass.simpleName}")
                mainHandler.removeCallbacks(timeoutRunnable)
                try {
                    appContext?.unregisterReceiver(receiver)
                } catch (_: Exception) {}
                completion(Result.failure(Exception("Missing BLUETOOTH_ADMIN permission")))
            } catch (e: Exception) {
                nativeLog("E", "pairDevice: Exception - ${e.javaClass.simpleName}")
                mainHandler.removeCallbacks(timeoutRunnable)
                try {
                    appContext?.unregisterReceiver(receiver)
                } catch (_: Exception) {}
                completion(Result.failure(e))
            }
        } catch (e: SecurityException) {
            nativeLog("E", "pairDevice: SecurityException - ${e.javaClass.simpleName}")
            completion(Result.failure(Exception("Missing BLUETOOTH_ADMIN permission")))
        } catch (e: Exception) {
            nativeLog("E", "pairDevice: Exception - ${e.javaClass.simpleName}")
            completion(Result.failure(e))
        }
    }

    // MARK: - SOS

    override fun getSOSState(completion: (Result<Map<String, Any?>>) -> Unit) {
        if (!isConnected()) {
            completion(Result.failure(Exception("Ring not connected")))
            return
        }
        val once = OnceGuard<Result<Map<String, Any>>> { result -> mainHandler.post { completion(result) } }
        // Only 1 reports SOS as enabled.
        ServiceSdkCommandV2.getSosState(SosStateCallback(once))
        mainHandler.postDelayed({ once.call(Result.failure(Exception("getSOSState timed out"))) }, 10000)
    }

    override fun setSOSState(enabled: Boolean, completion: (Result<Boolean>) -> Unit) {
        if (!isConnected()) {
            completion(Result.failure(Exception("Ring not connected")))
            return
        }
        val once = OnceGuard<Result<Boolean>> { result -> mainHandler.post { completion(result) } }
        ServiceSdkCommandV2.setSosState(if (enabled) 1 else 0, SetSosStateCallback(once))
        mainHandler.postDelayed({ once.call(Result.failure(Exception("setSOSState timed out"))) }, 10000)
    }


    override fun calculateHealthScore(
        args: Map<String, Any?>,
        completion: (Result<Map<String, Any?>>) -> Unit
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
            // Defaults to now; record entries without their own date inherit it.
            val date = (args["date"] as? Number)?.toLong() ?: System.currentTimeMillis()
            val mac = connectedMac ?: ""

            // --- healthData -> HealthRecord ---
            val healthDataMaps = args["healthData"] as? List<*>
            // Non-map entries are skipped and absent numbers become 0; each record is tagged with
            // connectedMac, or with an empty string.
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
                        // Sport records are sent without details.
                        this.sportDetails = java.util.ArrayList()
                    }
                }
            } ?: emptyList()

            val mutableList = mutableListOf<HealthScore>()

            // The empty mutableList is passed to the vendor together with the converted records;
            // HealthScoreResultCallback answers through the guard.
            ServiceSdkCommandV2.calcuHealthAssessment(
                date,
                sleepDataList.toMutableList(),
                healthDataList.toMutableList(),
                sportDataList.toMutableList(),
                mutableList,
                HealthScoreResultCallback(callCompletion)
            )
        } catch (e: Exception) {
            Log.e(TAG, "calculateHealthScore failed")
            callCompletion.call(Result.failure(e))
        }

        // 30 s timeout — guard has committed by now if SDK already called
        // back; otherwise this fires user's callback with timeout error.
        mainHandler.postDelayed({
            // Posted even after a success; the guard then ignores it.
            callCompletion.call(Result.failure(Exception("calculateHealthScore timed out")))
        }, 30000)
    }

    /**
     * Lists the directory that initialize gave the vendor for logs; an absent directory gives an
     * empty list.
     */
    override fun getSDKLogFiles(): List<String> {
        val ctx = appContext ?: return emptyList()
        val logDir = File(ctx.getExternalFilesDir(null), "aizo/log")
        if (!logDir.exists()) return emptyList()
        return logDir.listFiles()?.map { it.absolutePath } ?: emptyList()
    }

    // MARK: - Device Pairing Persistence

    fun savePairedDevice(mac: String, name: String) {
        // Does nothing without a context; apply writes asynchronously.
        val ctx = appContext ?: return
        Log.i(TAG, "Persisting paired device: mac=[redacted] name=[redacted]")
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

    /**
     * An empty stored MAC counts as none.
     */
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

        // Scheduling requires auto-reconnect on, the adapter initialized and a known MAC.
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
            // After 12 consecutive failures no reconnect is scheduled and connectFailed is posted.
            nativeLog("I", "reason_code=reconnect_budget_exhausted platform=android operation=connect phase=deferred outcome=deferred generation=${connectAttempt} retry_count=$consecutiveFailures")
            postState("connectFailed", "戒指暂未连接，请将戒指放在手机附近")
            return
        }

        cancelReconnect()
        // Doubles from 10 s and caps at 60 s: failures 0, 1 and 2 give 10, 20 and 40 s; 3 would
        // give 80 s and is capped to 60 s.
        val backoffMs = (10_000L shl consecutiveFailures).coerceAtMost(60_000L)
            .coerceAtLeast(10_000L)

        nativeLog("I", "scheduleReconnect: will reconnect to [redacted] in ${backoffMs}ms (failure=#$consecutiveFailures attempt=#${connectAttempt})")
        // Snapshot connectAttempt to detect staleness in the runnable
        val attemptSnapshot = connectAttempt
        val targetMac = mac
        // Stands down if auto-reconnect was turned off, the attempt moved or the target MAC
        // changed while it waited.
        val r = Runnable {
            reconnectRunnable = null
            // Re-check state: connect() may have been called manually during delay
            if (!autoReconnectEnabled || !initialized || connectAttempt != attemptSnapshot) {
                nativeLog("D", "scheduleReconnect: runnable aborted (autoReconnect=$autoReconnectEnabled init=$initialized)")
                return@Runnable
            }
            val currentMac = connectedMac ?: getSavedMac()
            if (currentMac != targetMac) {
                nativeLog("D", "scheduleReconnect: runnable aborted (autoReconnect=$autoReconnectEnabled init=$initialized)")
                return@Runnable
            }
            // Before calling connect(), check whether the vendor SDK already
            // recovered the link on its own; if so, skip the redundant reconnect.
            val vendorAlreadyRecovered = try {
                // If the vendor has already restored the link, the failure count resets and no
                // connect is issued.
                DeviceManager.isConnect()
            } catch (_: Exception) { false }
            if (vendorAlreadyRecovered) {
                consecutiveFailures = 0
                nativeLog("D", "scheduleReconnect: runnable aborted (vendor SDK already recovered link)")
                return@Runnable
            }
            // Counted before connect, so the next schedule waits longer if this attempt also
            // fails.
            consecutiveFailures++
            nativeLog("I", "scheduleReconnect: executing auto-reconnect to [redacted] (failure=#$consecutiveFailures)")
            connect(targetMac)
        }
        reconnectRunnable = r
        mainHandler.postDelayed(r, backoffMs)
    }

    fun cancelReconnect() {
        // Removes the pending backoff reconnect or post-restart reconnect, whichever holds the
        // slot.
        reconnectRunnable?.let { mainHandler.removeCallbacks(it) }
        reconnectRunnable = null
    }

    private fun registerBtStateReceiver() {
        // At most one receiver per adapter; unbindCleanup removes it and the next connect adds it
        // back.
        if (btStateReceiver != null) return
        val ctx = appContext ?: return
        val receiver = object : android.content.BroadcastReceiver() {
            override fun onReceive(context: android.content.Context, intent: android.content.Intent) {
                if (intent.action != android.bluetooth.BluetoothAdapter.ACTION_STATE_CHANGED) return
                val state = intent.getIntExtra(
                    android.bluetooth.BluetoothAdapter.EXTRA_STATE,
                    android.bluetooth.BluetoothAdapter.ERROR,
                )
                when (state) {
                    // Bluetooth off drops all recovery, fails pending battery queries, reports the
                    // link loss to the epoch and cancels every timer before posting bluetoothOff.
                    android.bluetooth.BluetoothAdapter.STATE_OFF -> {
                        recoveryCleanupIntent = null
                        pendingRecoveryMac = null
                        connectingIntent = null
                        pairingCacheRepairTriedMac = null
                        connectionEpoch.observeLinkLoss()
                        cancelBatteryQueries()
                        nativeLog("I", "BT state: STATE_OFF — sending bluetoothOff, cancelling reconnects")
                        cancelReconnect()
                        cancelPendingConnect()
                        cancelPairingCacheRepairWatchdog()
                        btOnReconnectRunnable?.let { mainHandler.removeCallbacks(it) }
                        btOnReconnectRunnable = null
                        postState("bluetoothOff")
                    }
                    // Bluetooth on reconnects to the known MAC after 3 s, unless auto-reconnect is
                    // off or the attempt or MAC changed in the meantime.
                    android.bluetooth.BluetoothAdapter.STATE_ON -> {
                        nativeLog("I", "BT state: STATE_ON — sending bluetoothOn, scheduling reconnect")
                        postState("bluetoothOn")
                        // Auto-reconnect after a brief delay
                        val mac = connectedMac ?: getSavedMac()
                        if (!mac.isNullOrEmpty()) {
                            btOnReconnectRunnable?.let { mainHandler.removeCallbacks(it) }
                            val targetAttempt = connectAttempt
                            val reconnectRunnable = Runnable {
                                btOnReconnectRunnable = null
                                if (!initialized || !autoReconnectEnabled) {
                                    nativeLog("D", "BT ON auto-reconnect: skipped (init=$initialized auto=$autoReconnectEnabled)")
                                    return@Runnable
                                }
                                if (connectAttempt != targetAttempt || (connectedMac ?: getSavedMac()) != mac) {
                                    nativeLog("D", "BT ON auto-reconnect: skipped (init=$initialized auto=$autoReconnectEnabled)")
                                    return@Runnable
                                }
                                nativeLog("I", "BT ON auto-reconnect: connect([redacted]) (nativeConnected=${isConnected()})")
                                connect(mac)
                            }
                            btOnReconnectRunnable = reconnectRunnable
                            mainHandler.postDelayed(reconnectRunnable, 3000)
                        }
                    }
                }
            }
        }
        ctx.registerReceiver(
            receiver,
            android.content.IntentFilter(android.bluetooth.BluetoothAdapter.ACTION_STATE_CHANGED),
        )
        btStateReceiver = receiver
        nativeLog("I", "Bluetooth state receiver registered")
    }

    private fun unregisterBtStateReceiver() {
        btStateReceiver?.let {
            try { appContext?.unregisterReceiver(it) } catch (_: Exception) {}
            btStateReceiver = null
        }
        btOnReconnectRunnable?.let { mainHandler.removeCallbacks(it) }
        btOnReconnectRunnable = null
    }

    /**
     * bluetoothOn and bluetoothOff are always delivered. Any other state is dropped if
     * connectAttempt changed between posting and running; a connecting posted under attempt 5 is
     * discarded once attempt 6 has begun.
     */
    internal fun postState(state: String, errorMessage: String? = null) {
        val expectedAttempt = when (state) {
            "bluetoothOn", "bluetoothOff" -> null
            else -> connectAttempt
        }
        mainHandler.post {
            if (expectedAttempt != null && expectedAttempt != connectAttempt) return@post
            val map = mutableMapOf<String, Any?>("state" to state)
            if (errorMessage != null) map["errorMessage"] = errorMessage
            onConnectionStateChanged?.invoke(map)
        }
    }

    // ---------------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------------

    private fun dateToTimestamp(year: Int, month: Int, day: Int): Long {
        // Local midnight of the given date; month is 1-based and converted to Calendar's 0-based
        // month.
        val cal = Calendar.getInstance()
        cal.set(year, month - 1, day, 0, 0, 0)
        cal.set(Calendar.MILLISECOND, 0)
        return cal.timeInMillis
    }

    /**
     * Creates a new formatter per call, since SimpleDateFormat is not thread-safe and the callers
     * include vendor callback threads. An exception gives an empty string.
     */
    internal fun formatTimestamp(millis: Long): String {
        return try {
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            sdf.format(Date(millis))
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Checks bonded ring devices. A ring whose GATT link is already
     * connected is emitted as a scan result. A bonded ring that is
     * neither connected nor the current session device is emitted
     * with `needsReset = true`.
     */
    private fun reportBondedConnectedRings() {
        try {
            val ctx = appContext ?: return
            val btManager = ctx.getSystemService(android.content.Context.BLUETOOTH_SERVICE)
                as? android.bluetooth.BluetoothManager ?: return
            val adapter = btManager.adapter ?: return
            if (!adapter.isEnabled) return

            val bondedDevices = adapter.bondedDevices
            for (device in bondedDevices) {
                val name = try { device.name ?: "" } catch (_: SecurityException) { "" }
                if (!isRingDeviceName(name)) continue

                // The GATT profile state decides between reporting the ring as connected, logging
                // the session ring, and flagging a residual bond.
                val profileState = btManager.getConnectionState(
                    device,
                    android.bluetooth.BluetoothProfile.GATT,
                )

                if (profileState == android.bluetooth.BluetoothProfile.STATE_CONNECTED) {
                    nativeLog("I", "reportBondedConnectedRings: bonded+connected ring mac=[redacted] name=[redacted], adding to scan results")
                    val deviceMap = mapOf<String, Any>(
                        "name" to name,
                        "macAddress" to device.address,
                        "rssi" to 0,
                    )
                    mainHandler.post {
                        onScanResult?.invoke(listOf(deviceMap))
                    }
                    continue
                }

                // The session's own ring, bonded but not connected, is only logged and not
                // reported.
                val currentMac = connectedMac ?: getSavedMac()
                if (currentMac != null && currentMac.equals(device.address, ignoreCase = true)) {
                    nativeLog("D", "reportBondedConnectedRings: bonded but not connected, mac=[redacted] state=$profileState")
                } else {
                    nativeLog("W", "reportBondedConnectedRings: residual bond without session device, emitting needsReset entry")
                    val deviceMap = mapOf<String, Any>(
                        "name" to name,
                        "macAddress" to device.address,
                        "rssi" to 0,
                        "needsReset" to true,
                    )
                    mainHandler.post {
                        onScanResult?.invoke(listOf(deviceMap))
                    }
                }
            }
        } catch (e: SecurityException) {
            nativeLog("W", "reportBondedConnectedRings: SecurityException - ${e.message}")
        } catch (e: Exception) {
            nativeLog("W", "reportBondedConnectedRings: Exception - ${e.message}")
        }
    }

    /**
     * The completion arrives only with onFinish, and no timeout is set here. The progress and
     * completion pushes are invoked directly inside the vendor callbacks.
     */
    override fun fetchAudioFiles(continueSync: Boolean, completion: (Result<Boolean>) -> Unit) {
        Log.i(TAG, "fetchAudioFiles: continueSync=$continueSync")
        if (!isConnected()) {
            Log.w(TAG, "fetchAudioFiles: not connected")
            mainHandler.post { completion(Result.failure(Exception("Ring not connected"))) }
            return
        }
        registerDeviceWorkingStateIfNeeded()
        ServiceSdkCommandV2.getVoiceRecordFile(continueSync, object : VoiceRecordCallback {
            override fun onStart(result: VoiceRecordResultBean) {
                Log.d(TAG, "fetchAudioFiles onStart: code=${result.code}")
                val status = if (result.code == 1) 1 else 2
                onAudioReceiveCompletion?.invoke(mapOf("status" to status))
            }
            override fun onProgress(progress: FileUploadStateBean) {
                Log.d(TAG, "fetchAudioFiles onProgress: file=${progress.curFileName} progress=${progress.curFileProgress}% files=${progress.curFileNum}/${progress.totalFiles}")
                // Multiplying by 100 and then dividing by 100 leaves an integer progress
                // unchanged, so 37 stays 37; with totalPackets at 100, the caller reads a
                // percentage.
                onAudioReceiveProgress?.invoke(mapOf(
                    "status" to 6,
                    "currentPacket" to (progress.curFileProgress * 100 / 100),
                    "totalPackets" to 100,
                    "currentFileIndex" to progress.curFileNum,
                    "totalFiles" to progress.totalFiles,
                ))
            }
            override fun onReceive(result: OpusFileBean) {
                Log.d(TAG, "fetchAudioFiles onReceive: name=${result.fileName} size=${result.fileBytes?.size}")
                // Cache the OpusFileBean
                if (result.fileName != null && result.fileBytes != null) {
                    // Cached by file name, so convertOpusToOgg can reuse the received bean instead
                    // of rebuilding one from disk.
                    opusFileBeanCache[result.fileName] = result
                }
                // Save opus file, then convert to ogg
                val ctx = appContext ?: return
                if (result.fileBytes != null && result.fileName != null) {
                    try {
                        // "rec_01.opus" gives "rec_01"; a name without a dot stays whole.
                        val baseName = result.fileName.substringBeforeLast(".")
                        val audioDir = File(ctx.filesDir, "voice_record")
                        if (!audioDir.exists()) audioDir.mkdirs()
                        val opusFile = File(audioDir, "$baseName.opus")
                        // The canonical path must lie inside voice_record plus a separator, so a
                        // name like "../x", or one resolving into a sibling such as voice_record2,
                        // is skipped.
                        if (!opusFile.canonicalPath.startsWith(audioDir.canonicalPath + File.separator)) {
                            Log.w(TAG, "fetchAudioFiles onReceive: file name resolves outside voice_record, skipped")
                            return
                        }
                        if (opusFile.exists()) opusFile.delete()
                        opusFile.writeBytes(result.fileBytes!!)
                        Log.d(TAG, "fetchAudioFiles onReceive: saved opus to ${opusFile.absolutePath}")

                        // Convert opus → ogg
                        ServiceSdkCommandV2.opusToOgg(result, OggSaveCallback(ctx, baseName, result))
                    } catch (e: Exception) {
                        Log.e(TAG, "fetchAudioFiles onReceive: save failed: ${e.message}")
                    }
                }
            }
            override fun onFinish(result: VoiceRecordResultBean) {
                Log.d(TAG, "fetchAudioFiles onFinish: code=${result.code}")
                // An onFinish code of 1 reports status 4 and success true; any other code reports
                // status 2 and false.
                val status = if (result.code == 1) 4 else 2
                onAudioReceiveCompletion?.invoke(mapOf("status" to status))
                mainHandler.post { completion(Result.success(result.code == 1)) }
            }
        })
    }

    override fun getRecordParams(completion: (Result<Map<String, Any?>>) -> Unit) {
        Log.i(TAG, "getRecordParams")
        if (!isConnected()) {
            mainHandler.post { completion(Result.failure(Exception("Ring not connected"))) }
            return
        }
        ServiceSdkCommandV2.getVoiceRecordParam(object : VoiceRecordParamCallback {
            override fun onResult(result: VoiceRecordSettingResult) {
                Log.d(TAG, "getRecordParams: code=${result.code}")
                // Defaults of 16, 5 and 0 fill null fields; a code other than 1, or no data,
                // fails. There is no timeout.
                if (result.code == 1 && result.data != null) {
                    val d = result.data
                    val params = mapOf(
                        "bitrate" to (d?.curBitrate ?: 16),
                        "volume" to (d?.volume ?: 5),
                        "light" to (d?.lightBrightness ?: 0),
                        "bitrateList" to (d?.optionalBitrates?.map { it.toString() } ?: emptyList<String>()),
                    )
                    mainHandler.post {
                        completion(Result.success(params))
                    }
                } else {
                    mainHandler.post { completion(Result.failure(Exception("getRecordParams failed: code=${result.code}"))) }
                }
            }
        })
    }


    // ==================== Audio Recording Params ====================

    override fun setRecordParams(bitrate: Int, volume: Int, light: Int, completion: (Result<Boolean>) -> Unit) {
        Log.i(TAG, "setRecordParams: bitrate=$bitrate volume=$volume light=$light")
        if (!isConnected()) { mainHandler.post { completion(Result.failure(Exception("Ring not connected"))) }; return }
        // The vendor takes volume before bitrate.
        ServiceSdkCommandV2.setVoiceRecordParam(
            volume, bitrate, light,
            object : VoiceRecordSettingCallback {
                override fun onResult(result: VoiceRecordSettingResult) {
                    Log.d(TAG, "setRecordParams result: code=${result.code}")
                    mainHandler.post { completion(Result.success(result.code == 1)) }
                }
            }
        )
    }

    override fun queryAudioStorageStatus(type: Int, completion: (Result<Map<String, Any?>>) -> Unit) {
        Log.i(TAG, "queryAudioStorageStatus: type=$type")
        if (!isConnected()) { mainHandler.post { completion(Result.failure(Exception("Ring not connected"))) }; return }
        ServiceSdkCommandV2.getDeviceStorageState(type, AudioStorageStatusCallback(type, this, completion))
    }

    override fun clearAudioCache(completion: (Result<Boolean>) -> Unit) {
        Log.i(TAG, "clearAudioCache")
        val context = appContext
        if (context == null) { mainHandler.post { completion(Result.failure(Exception("No context"))) }; return }
        try {
            // Only the opus directory is deleted; voice_record_ogg and voice_record_pcm are left
            // in place.
            val cacheDir = java.io.File(context.filesDir, "voice_record")
            if (cacheDir.exists()) {
                cacheDir.deleteRecursively()
                Log.d(TAG, "clearAudioCache: deleted $cacheDir")
            }
            mainHandler.post { completion(Result.success(true)) }
        } catch (e: Exception) {
            Log.e(TAG, "clearAudioCache error: ${e.message}")
            mainHandler.post { completion(Result.failure(e)) }
        }
    }

    override fun getAudioFileList(completion: (Result<List<Map<String, Any?>>>) -> Unit) {
        Log.i(TAG, "getAudioFileList")
        val context = appContext
        if (context == null) { mainHandler.post { completion(Result.failure(Exception("No context"))) }; return }
        try {
            val cacheDir = java.io.File(context.filesDir, "voice_record")
            val fileList = mutableListOf<Map<String, Any?>>()
            if (cacheDir.exists() && cacheDir.isDirectory) {
                val files = cacheDir.listFiles { _, name -> name.endsWith(".opus") }
                // Only .opus files, ordered by FileModifiedDescendingComparator, each listed with
                // its modification time formatted.
                files?.sortedWith(FileModifiedDescendingComparator())?.forEach { file ->
                    val dateFormat = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
                    val dateStr = dateFormat.format(java.util.Date(file.lastModified()))
                    fileList.add(mapOf(
                        "fileName" to file.name,
                        "fileSize" to file.length(),
                        "filePath" to file.absolutePath,
                        "createDate" to dateStr
                    ))
                }
            }
            Log.d(TAG, "getAudioFileList: found ${fileList.size} files")
            mainHandler.post { completion(Result.success(fileList)) }
        } catch (e: Exception) {
            Log.e(TAG, "getAudioFileList error: ${e.message}")
            mainHandler.post { completion(Result.failure(e)) }
        }
    }

    // ==================== Audio Conversion ====================


    override fun convertOpusToOgg(filePath: String, completion: (Result<String?>) -> Unit) {
        Log.i(TAG, "convertOpusToOgg: filePath=$filePath")
        val context = appContext
        if (context == null) { mainHandler.post { completion(Result.failure(Exception("No context"))) }; return }

        val opusFile = java.io.File(filePath)
        if (!opusFile.exists()) {
            Log.e(TAG, "convertOpusToOgg: opus file not found: $filePath")
            mainHandler.post { completion(Result.success(null)) }
            return
        }

        val oggFileName = opusFile.nameWithoutExtension + ".ogg"

        // Check if OGG already exists (next to opus file)
        val existingOgg = java.io.File(opusFile.parentFile, oggFileName)
        // A non-empty OGG next to the opus file is reused first, then one in voice_record_ogg.
        if (existingOgg.exists() && existingOgg.length() > 0) {
            Log.d(TAG, "convertOpusToOgg: using existing OGG ${existingOgg.absolutePath}")
            mainHandler.post { completion(Result.success(existingOgg.absolutePath)) }
            return
        }

        // Check voice_record_ogg dir
        val oggDir = java.io.File(context.filesDir, "voice_record_ogg")
        val oggFileInDir = java.io.File(oggDir, oggFileName)
        if (oggFileInDir.exists() && oggFileInDir.length() > 0) {
            Log.d(TAG, "convertOpusToOgg: using existing OGG from alt dir ${oggFileInDir.absolutePath}")
            mainHandler.post { completion(Result.success(oggFileInDir.absolutePath)) }
            return
        }

        // Need to convert via vendor SDK
        Log.d(TAG, "convertOpusToOgg: no existing OGG, calling vendor SDK")
        // Cached beans are looked up by exact file name first, then by any key with the same
        // name without extension. With several such matches, which one wins depends on the map's
        // unordered iteration.
        var bean = opusFileBeanCache[opusFile.name]
        // Falls back to any cached key with the same base name.
        if (bean == null) {
            bean = opusFileBeanCache.entries.firstOrNull { it.key.substringBeforeLast(".") == opusFile.nameWithoutExtension }?.value
        }
        // With nothing cached, a bean is built from the file's bytes.
        if (bean == null) {
            val data = opusFile.readBytes()
            bean = OpusFileBean().apply {
                fileName = opusFile.name
                fileBytes = data
            }
        }

        ServiceSdkCommandV2.opusToOgg(
            bean,
            object : OggFileCallback {
                override fun onResult(oggByte: ByteArray) {
                    // Empty output answers null instead of a failure.
                    if (oggByte.isEmpty()) {
                        Log.e(TAG, "convertOpusToOgg: conversion returned empty bytes")
                        mainHandler.post { completion(Result.success(null)) }
                        return
                    }
                    // Save OGG file
                    val ogName = opusFile.nameWithoutExtension + ".ogg"
                    val outDir = java.io.File(context.filesDir, "voice_record_ogg")
                    if (!outDir.exists()) outDir.mkdirs()
                    val outFile = java.io.File(outDir, ogName)
                    outFile.writeBytes(oggByte)
                    Log.d(TAG, "convertOpusToOgg: saved OGG to ${outFile.absolutePath}")
                    mainHandler.post { completion(Result.success(outFile.absolutePath)) }
                }
            }
        )
    }

    // ==================== Audio Decode Opus to PCM ====================

    override fun decodeOpusToPcm(filePath: String, completion: (Result<String?>) -> Unit) {
        Log.i(TAG, "decodeOpusToPcm: filePath=$filePath")
        val context = appContext
        if (context == null) { mainHandler.post { completion(Result.failure(Exception("No context"))) }; return }

        // Find the OGG file: try same dir with .ogg extension, then voice_record_ogg dir
        val oggPathSameDir = filePath.replace(".opus", ".ogg")
        // Candidates in order: the .ogg beside the input, the .ogg in voice_record_ogg, then the
        // input itself. replace changes every ".opus" in the path, so ".../voice_record/a.opus"
        // gives ".../voice_record_ogg/a.ogg".
        val oggPathAltDir = filePath.replace("voice_record/", "voice_record_ogg/").replace(".opus", ".ogg")
        val ogg = when {
            java.io.File(oggPathSameDir).exists() -> java.io.File(oggPathSameDir)
            java.io.File(oggPathAltDir).exists() -> java.io.File(oggPathAltDir)
            java.io.File(filePath).exists() -> java.io.File(filePath)
            else -> null
        }

        if (ogg == null) {
            Log.e(TAG, "decodeOpusToPcm: no audio file found for $filePath")
            mainHandler.post { completion(Result.success(null)) }
            return
        }

        Log.d(TAG, "decodeOpusToPcm: input=${ogg.absolutePath}")
        var extractorRef: android.media.MediaExtractor? = null
        var decoderRef: android.media.MediaCodec? = null
        var pcmOutRef: java.io.FileOutputStream? = null
        try {
            val extractor = android.media.MediaExtractor()
            extractorRef = extractor
            extractor.setDataSource(ogg.absolutePath)

            // Find audio track
            var audioTrackIndex = -1
            var mime = ""
            // The first audio track is selected.
            for (i in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(i)
                val trackMime = format.getString(android.media.MediaFormat.KEY_MIME) ?: ""
                if (trackMime.startsWith("audio/")) {
                    audioTrackIndex = i
                    mime = trackMime
                    extractor.selectTrack(i)
                    break
                }
            }
            if (audioTrackIndex < 0) {
                Log.e(TAG, "decodeOpusToPcm: no audio track found")
                extractor.release()
                mainHandler.post { completion(Result.success(null)) }
                return
            }

            val inputFormat = extractor.getTrackFormat(audioTrackIndex)
            Log.d(TAG, "decodeOpusToPcm: mime=$mime, sampleRate=${inputFormat.getInteger(android.media.MediaFormat.KEY_SAMPLE_RATE)}, channels=${inputFormat.getInteger(android.media.MediaFormat.KEY_CHANNEL_COUNT)}")

            val decoder = android.media.MediaCodec.createDecoderByType(mime)
            decoderRef = decoder
            decoder.configure(inputFormat, null, null, 0)
            decoder.start()

            // Output PCM file
            val pcmDir = java.io.File(context.filesDir, "voice_record_pcm")
            if (!pcmDir.exists()) pcmDir.mkdirs()
            val pcmFile = java.io.File(pcmDir, ogg.nameWithoutExtension + ".pcm")
            // The raw decoder output goes to voice_record_pcm/<name>.pcm.
            val pcmOut = java.io.FileOutputStream(pcmFile)
            pcmOutRef = pcmOut

            val bufferInfo = android.media.MediaCodec.BufferInfo()
            var isInputDone = false
            var isOutputDone = false
            val timeoutUs = 10_000L

            val sampleRate = inputFormat.getInteger(android.media.MediaFormat.KEY_SAMPLE_RATE)
            val channelCount = inputFormat.getInteger(android.media.MediaFormat.KEY_CHANNEL_COUNT)

            // Input is fed until the extractor runs out, and then end of stream is queued; output
            // is drained until a buffer carries the end flag. Negative output indices are skipped,
            // so the loop keeps polling with 10 ms waits.
            while (!isOutputDone) {
                // Feed input
                if (!isInputDone) {
                    val inputIndex = decoder.dequeueInputBuffer(timeoutUs)
                    if (inputIndex >= 0) {
                        val inputBuffer = decoder.getInputBuffer(inputIndex)!!
                        val sampleSize = extractor.readSampleData(inputBuffer, 0)
                        if (sampleSize < 0) {
                            decoder.queueInputBuffer(inputIndex, 0, 0, 0, android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            isInputDone = true
                        } else {
                            decoder.queueInputBuffer(inputIndex, 0, sampleSize, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }

                // Drain output
                val outputIndex = decoder.dequeueOutputBuffer(bufferInfo, timeoutUs)
                if (outputIndex >= 0) {
                    if (bufferInfo.flags and android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                        isOutputDone = true
                    }
                    // Only the valid slice, from offset to offset + size, is copied out.
                    val outputBuffer = decoder.getOutputBuffer(outputIndex)
                    if (outputBuffer != null && bufferInfo.size > 0) {
                        val pcmData = ByteArray(bufferInfo.size)
                        outputBuffer.position(bufferInfo.offset)
                        outputBuffer.limit(bufferInfo.offset + bufferInfo.size)
                        outputBuffer.get(pcmData)
                        pcmOut.write(pcmData)
                    }
                    decoder.releaseOutputBuffer(outputIndex, false)
                }
            }

            pcmOut.flush()
            pcmOut.close()
            decoder.stop()
            decoder.release()
            extractor.release()
            // Cleared so the catch block does not release them a second time.
            pcmOutRef = null; decoderRef = null; extractorRef = null

            // Resample to 16kHz mono if needed
            var finalPcmPath = pcmFile.absolutePath
            // The output is 16 kHz mono; other formats are resampled and the intermediate file is
            // removed.
            if (sampleRate != 16000 || channelCount != 1) {
                Log.d(TAG, "decodeOpusToPcm: resampling from ${sampleRate}Hz/${channelCount}ch to 16kHz/mono")
                finalPcmPath = resamplePcm(pcmFile.absolutePath, sampleRate, channelCount)
                pcmFile.delete() // Remove intermediate file
            }

            Log.d(TAG, "decodeOpusToPcm: PCM saved to $finalPcmPath")
            mainHandler.post { completion(Result.success(finalPcmPath)) }
        } catch (e: Exception) {
            Log.e(TAG, "decodeOpusToPcm failed: ${e.message}", e)
            try { pcmOutRef?.close() } catch (_: Exception) {}
            try { decoderRef?.release() } catch (_: Exception) {}
            try { extractorRef?.release() } catch (_: Exception) {}
            mainHandler.post { completion(Result.failure(e)) }
        }
    }

    /**
     * Nearest-sample decimation with channels averaged, for 16-bit little-endian input. Example:
     * 48 kHz stereo at 192,000 bytes is 48,000 frames; a ratio of 1/3 gives 16,000 output frames
     * (32,000 bytes), and output frame 5 reads source frame 15.
     */
    private fun resamplePcm(pcmPath: String, srcRate: Int, srcChannels: Int): String {
        val srcFile = java.io.File(pcmPath)
        val srcBytes = srcFile.readBytes()
        val numSamples = srcBytes.size / (srcChannels * 2) // 16-bit
        val ratio = 16000.0 / srcRate
        val dstNumSamples = (numSamples * ratio).toInt()
        val dstBytes = ByteArray(dstNumSamples * 2) // 16kHz mono 16-bit

        for (i in 0 until dstNumSamples) {
            val srcIdx = (i.toDouble() / ratio).toInt().coerceAtMost(numSamples - 1)
            // Average channels if stereo
            var sample = 0L
            for (c in 0 until srcChannels) {
                val byteIdx = (srcIdx * srcChannels + c) * 2
                if (byteIdx + 1 < srcBytes.size) {
                    // Little-endian 16-bit: bytes 0x34, 0x12 give 0x1234 = 4660. toShort keeps the
                    // sign, so 0xFF, 0xFF gives -1.
                    val s = (srcBytes[byteIdx].toInt() and 0xFF) or (srcBytes[byteIdx + 1].toInt() shl 8)
                    sample += s.toShort().toLong()
                }
            }
            // Integer division truncates toward zero; channels 3 and -4 average to 0.
            sample /= srcChannels
            val outIdx = i * 2
            // Written back little-endian, low byte first.
            dstBytes[outIdx] = (sample.toInt() and 0xFF).toByte()
            dstBytes[outIdx + 1] = (sample.toInt() shr 8 and 0xFF).toByte()
        }

        // Written next to the source, with _16k appended to its name.
        val dstFile = java.io.File(srcFile.parent, srcFile.nameWithoutExtension + "_16k.pcm")
        dstFile.writeBytes(dstBytes)
        return dstFile.absolutePath
    }

    private fun registerDeviceWorkingStateIfNeeded() {
        // The flag is set before registering, so a throwing register is not retried.
        if (deviceWorkingStateRegistered) return
        deviceWorkingStateRegistered = true

        ServiceSdkCommandV2.registerDeviceWorkingStateListener(
            object : DeviceWorkingStateCallback {
                override fun result(state: DeviceWorkingState) {
                    Log.d("RingSDK.Android", "deviceWorkingState: state=${state.state}")
                    onAudioRecordStatus?.invoke(
                        mapOf("status" to state.state, "time" to -1)
                    )
                }
            }
        )
    }

    /** The stop call waiting for the ring's end of the emotion (PPI) measurement. */
    private var emotionStopCompletion: ((Result<Boolean>) -> Unit)? = null

    override fun startEmotionMeasurement(
        args: Map<String, Any?>,
        completion: (Result<Map<String, Any?>>) -> Unit
    ) {
        // duration is the measurement time in seconds (0 or missing: until stopped); the reply
        // comes once the ring has started, and its PPI frames follow as emotionRealTimeData.
        val duration = (args["duration"] as? Number)?.toInt() ?: 0
        // No link check here. The reply waits for onStart, and the measurement's end goes to the
        // completion stored by stopEmotionMeasurement.
        ServiceSdkCommandV2.startContinuousMeasure(object : ContinuousMeasureListener {
            override fun onStart(code: Int) {
                mainHandler.post {
                    if (code == 1) completion(Result.success(mapOf("started" to true, "duration" to duration)))
                    else completion(Result.failure(Exception("Emotion measurement not started (code $code)")))
                }
            }

            override fun onEnd(code: Int) {
                mainHandler.post {
                    // Answers the pending stop with whether the end code was 1, then forgets it.
                    emotionStopCompletion?.invoke(Result.success(code == 1))
                    emotionStopCompletion = null
                }
            }

            override fun onReceiveData(data: ContinuousMeasureData) {
                // Only PPI raw frames are forwarded; other data kinds are ignored.
                val ppi = (data as? ContinuousMeasureData.PpiRawData)?.samplingDataList ?: return
                mainHandler.post {
                    onEmotionRealTimeData?.invoke(mapOf(
                        "mac" to data.mac, "startTime" to data.version, "time" to data.mTime, "freq" to data.freq,
                        "ppiData" to ppi.map { mapOf("timestamp" to it.time, "ppi" to it.ppi) }
                    ))
                }
            }
        }, Constant.MEASURE_TYPE_MOOD, 1, duration)
    }

    override fun stopEmotionMeasurement(completion: (Result<Boolean>) -> Unit) {
        // The ring's end is reported to the measurement's listener; without one nothing would answer.
        if (ContinuousMeasureManager.continuousMeasureListener == null) {
            mainHandler.post { completion(Result.failure(Exception("No emotion measurement running"))) }
            return
        }
        // The pending stop is answered from onEnd; a second stop replaces the stored completion.
        emotionStopCompletion = completion
        ServiceSdkCommandV2.stopContinuousMeasure(Constant.MEASURE_TYPE_MOOD)
    }

    override fun queryEmotionMeasureStatus(completion: (Result<Map<String, Any?>>) -> Unit) {
        // No timeout, and the completion runs inside the vendor callback instead of on the main
        // looper.
        ServiceSdkCommandV2.getMeasureStatus { status ->
            completion(Result.success(mapOf(
                "measuring" to (status.status == 1 && status.type == Constant.MEASURE_TYPE_MOOD),
                "status" to status.status, "type" to status.type, "startTime" to status.startTime
            )))
        }
    }

    override fun fetchEmotionHistory(year: Int, month: Int, day: Int, completion: (Result<List<Map<String, Any?>>>) -> Unit) {
        if (!isConnected()) {
            completion(Result.failure(Exception("Ring not connected")))
            return
        }
        // endTime is the last millisecond of the given local day.
        val cal = Calendar.getInstance()
        cal.set(year, month - 1, day, 23, 59, 59)
        cal.set(Calendar.MILLISECOND, 999)
        val endTime = cal.timeInMillis

        val completionGuard = OnceGuard<Result<List<Map<String, Any?>>>> { result ->
            mainHandler.post { completion(result) }
        }
        // Makes the raw fetch start once, whether the authority answer or the 5 s preflight timer
        // comes first.
        val fetchStarted = AtomicBoolean(false)
        val queueResumed = SerialQueue.shared.captureContinuation()
        val attempt = connectAttempt
        // The timer is stored after the authority check is sent, so the callback may run before it
        // exists; both sides reach it through this reference.
        val authorityTimerRef = Ref.ObjectRef<Runnable>()

        completionGuard.onComplete {
            authorityTimerRef.element?.let { mainHandler.removeCallbacks(it) }
        }

        // Fetch the raw data once the authority check has answered
        ServiceSdkCommandV2.checkDeviceEmotionAuthority(
            EmotionHistoryCallback(
                this, queueResumed, attempt, completionGuard, fetchStarted, authorityTimerRef, endTime
            )
        )

        authorityTimerRef.element = Runnable {
            if (!fetchStarted.get() && queueResumed() && !completionGuard.isCompleted) {
                nativeLog("W", "fetchEmotionHistory: emotion authority preflight timed out, proceeding")
                fetchEmotionHistoryStartFetch(queueResumed, attempt, completionGuard, fetchStarted, authorityTimerRef, endTime)
            }
        }
        // If the authority answer has already started the fetch, the timer is not posted.
        if (!fetchStarted.get()) {
            mainHandler.postDelayed(authorityTimerRef.element!!, 5000L)
        }

        // Overall timeout: return an empty list rather than an error.
        mainHandler.postDelayed({
            // After 30 s the call completes with an empty list instead of an error.
            completionGuard.call(Result.success(emptyList()))
        }, 30000L)
    }

    internal fun fetchEmotionHistoryStartFetch(
        queueResumed: () -> Boolean,
        attempt: Int,
        completionGuard: OnceGuard<Result<List<Map<String, Any?>>>>,
        fetchStarted: AtomicBoolean,
        authorityTimerRef: Ref.ObjectRef<Runnable>,
        endTime: Long,
    ) {
            // compareAndSet makes the first caller the only one to fetch; a start of 0 and endTime
            // bound the history.
            if (queueResumed() && connectionEpoch.permits(attempt) && !completionGuard.isCompleted &&
                fetchStarted.compareAndSet(false, true)
            ) {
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

    /**
     * Runs the operation synchronously on the calling thread, checks ownership before and after,
     * and posts the result. Any failure while the epoch still holds marks the PPI transport
     * uncertain until a confirmed disconnect.
     */
    private fun <T> ppiCommand(
        completion: (Result<T>) -> Unit,
        operation: () -> T
    ) {
        val attempt = connectAttempt
        val expectedMac = connectedMac
        val queueResumed = SerialQueue.shared.captureContinuation()
        val result = runCatching {
            if (!ownsSession(queueResumed, attempt, expectedMac)) {
                throw SessionSupersededException()
            }
            if (ppiTransportUncertain) {
                throw PpiTransportUncertain()
            }
            try {
                // A SessionSupersededException thrown by the after-check is also caught below. It
                // surfaces as superseded only when the epoch moved; otherwise it too marks the
                // transport uncertain.
                operation().also {
                    if (!ownsSession(queueResumed, attempt, expectedMac)) {
                        throw SessionSupersededException()
                    }
                }
            } catch (e: Exception) {
                if (!connectionEpoch.permits(attempt)) throw SessionSupersededException()
                ppiTransportUncertain = true
                nativeLog("W", "reason_code=ppi_transport_uncertain operation=interval recovery=reconnect_required")
                throw PpiTransportUncertain()
            }
        }
        mainHandler.post { completion(result) }
    }

    override fun getEmotionInterval(completion: (Result<Map<String, Any?>>) -> Unit) {
        ppiCommand(completion) {
            PpiIntervalProtocol.read { command, prefix -> BtHelper.requestHex(command, prefix, 5000L) }
        }
    }

    override fun setEmotionInterval(minutes: Int, completion: (Result<Boolean>) -> Unit) {
        // Only 0, 10, 20, 30 or 60 minutes are accepted; anything else fails before touching the
        // ring.
        if (minutes !in setOf(0, 10, 20, 30, 60)) {
            completion(Result.failure(IllegalArgumentException("Unsupported PPI interval")))
            return
        }
        ppiCommand(completion) {
            PpiIntervalProtocol.write(minutes) { command, prefix -> BtHelper.requestHex(command, prefix, 5000L) }
        }
    }

    override fun checkEmotionAuthority(completion: (Result<Boolean>) -> Unit) {
        if (!isConnected()) {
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
                override fun result(result: Boolean) {
                    completionGuard.call(Result.success(result))
                }
            }
        )

        mainHandler.postDelayed({
            completionGuard.call(Result.success(true))
        }, 15000L)
    }

    override fun analyzeEmotionFromPpi(rawData: List<Map<String, Any?>>, completion: (Result<Map<String, Any?>>) -> Unit) {
        if (!isConnected()) {
            completion(Result.failure(Exception("Ring not connected")))
            return
        }
        // Absent ppi lists become empty, and datetime defaults to 0.
        val kotlinRawData = rawData.map { entry ->
            val ppiItems = (entry["ppiData"] as? List<*>)?.mapNotNull { item ->
                @Suppress("UNCHECKED_CAST")
                val map = item as? Map<String, Any?> ?: return@mapNotNull null
                PpiItemBean(
                    map["timestamp"]?.toString() ?: "",
                    map["ppi"]?.toString() ?: ""
                )
            } ?: emptyList()
            EmotionRawData(
                entry["device"] as? String ?: "",
                (entry["datetime"] as? Number)?.toLong() ?: 0L,
                ppiItems.toMutableList()
            )
        }

        val completionGuard = OnceGuard<Result<Map<String, Any>>> { result ->
            mainHandler.post { completion(result) }
        }

        // A null model gives code 0, an empty message and no data.
        ServiceSdkCommandV2.getEmotionByPpi(kotlinRawData.toMutableList()) { model: EmotionBaseModel ->
            val emotionList = model?.data?.map { item ->
                mapOf(
                    "datetime" to item.time,
                    "valence" to item.feeling,
                    "emotionLevel" to item.mood,
                    "stress" to item.stress,
                    "rpe" to item.fatigueValue
                )
            } ?: emptyList()
            val result = mapOf(
                "code" to (model?.code ?: 0),
                "message" to (model?.result ?: ""),
                "data" to emotionList
            )
            completionGuard.call(Result.success(result))
        }

        mainHandler.postDelayed({
            completionGuard.call(Result.failure(Exception("analyzeEmotionFromPpi timed out")))
        }, 30000L)
    }

    // Known touch modes keep their code on both sides; unknown modes map to 0.
    internal fun androidTouchModeToDart(androidMode: Int): Int = when (androidMode) {
        // Listed codes map to themselves; any other code, such as 0x0A, becomes 0.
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
     * Same table in the other direction, so an unlisted mode from the caller is sent as 0.
     */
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
     * True only for the five listed status values; any other value, including 0, gives false.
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
        if (!isConnected()) return false
        // connectedMac is compared case-sensitively here, and then the vendor's live MAC ignoring
        // case.
        if (expectedMac.isNullOrBlank() || expectedMac != connectedMac) return false
        return try {
            expectedMac.equals(BtHelper.mac(), ignoreCase = true)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Values above 10_000_000_000 are taken as milliseconds and smaller ones as seconds, so
     * 1_000_000_000 becomes 1_000_000_000_000.
     */
    private fun normalizedTouchTimestamp(raw: Long): Long =
        if (raw > 10_000_000_000L) raw else raw * 1000L

}
