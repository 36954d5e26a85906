package com.bravotia.ring_sdk.adapter

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.content.BroadcastReceiver
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.obdevex.aizo.sdk.callback.AizoDeviceConnectCallback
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

class AndroidRingSDKAdapter : RingSDKAdapter {

    companion object {
        private const val TAG = "RingSDK.Android"
        private const val PREFS_KEY = "com.ring.sdk.userPrefs"
        private const val PREFS_PAIRING = "com.ring.sdk.pairing"
        private const val KEY_PAIRED_MAC = "paired_mac"
        private const val KEY_PAIRED_NAME = "paired_name"
        private const val KEY_CONNECTION_STATE = "connection_state"
        private const val RECONNECT_DELAY_MS = 10_000L
        private const val RECONNECT_MAX_DELAY_MS = 60_000L
        private const val RECONNECT_MAX_ATTEMPTS = 12
        private const val PAIRING_CACHE_REPAIR_DELAY_MS = 40_000L
        private const val FINDER_MIN_EMIT_INTERVAL_MS = 250L
        private const val LINK_RSSI_POLL_INTERVAL_MS = 1200L

        /**
         * Held in the companion object, so every adapter instance sees the same last accepted
         * config.
         */
        @Volatile
        private var cachedDeviceConfig: DeviceConfig? = null

        @Volatile
        private var deviceConfigCallbackRegistered = false

        private val deviceConfigLock = ReentrantLock()

        /** 设备配置到达时通知等待方 */
        private val deviceConfigCondition: Condition = deviceConfigLock.newCondition()
    }

    internal val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var initialized = false
    internal var lastStateName: String = "disconnected"
    @Volatile
    internal var autoReconnectEnabled = true

    internal var appContext: Context? = null
    internal var connectedMac: String? = null
    internal var connectingIntent: Int? = null
    internal var consecutiveFailures = 0
    internal var currentSportId = 0L
    internal var currentSportType = 0
    internal var vendorCleanupRequired = false
    private var deviceWorkingStateRegistered = false
    private var batteryRequestSequence = 0L

    @Volatile
    private var batteryListener: PowerStateCallback? = null

    @Volatile
    private var touchEventCallback: SmartTouchEventCallback? = null

    override var onConnectionStateChanged: ((Map<String, Any>) -> Unit)? = null

    override var onScanResult: ((List<Map<String, Any>>) -> Unit)? = null

    override var onBatteryUpdated: ((Map<String, Any>) -> Unit)? = null

    override var onMeasureResult: ((Map<String, Any>) -> Unit)? = null

    override var onSportRealTimeData: ((Map<String, Any>) -> Unit)? = null

    override var onTouchEvent: ((Map<String, Any>) -> Unit)? = null

    override var onSOSAlert: ((Map<String, Any>) -> Unit)? = null

    override var onLogMessage: ((String, String) -> Unit)? = null

    override var onAudioRecordStatus: ((Map<String, Any>) -> Unit)? = null

    override var onAudioReceiveProgress: ((Map<String, Any>) -> Unit)? = null

    override var onAudioReceiveCompletion: ((Map<String, Any>) -> Unit)? = null

    override var onDeviceFeaturesChanged: ((Map<String, Any>) -> Unit)? = null

    override var onEmotionRealTimeData: ((Map<String, Any>) -> Unit)? = null

    internal val connectionEpoch = ConnectionEpoch()
    internal val connectAttempt: Int get() = connectionEpoch.current
    /**
     * Checks against the connect attempt and runs accepted callbacks on the main thread.
     */
    internal val callbackDispatcher = ConnectionCallbackDispatcher(
        { connectAttempt },
        { action -> mainHandler.post { action() } },
        { nativeLog("D", "callback ignored reason=callback_attempt_superseded") },
    )
    /**
     * Same delivery as callbackDispatcher, but checks against the epoch's current intent instead
     * of the attempt.
     */
    internal val lifecycleDispatcher = ConnectionCallbackDispatcher(
        { connectionEpoch.currentIntent },
        { action -> mainHandler.post { action() } },
        { nativeLog("D", "callback ignored reason=callback_attempt_superseded") },
    )
    @Volatile
    private var ppiTransportUncertain = false
    override val requiresPpiRecovery: Boolean
        get() = ppiTransportUncertain
    override fun invalidatePpiTransport() {
        // From here on isAdmissible refuses every queued task and requiresPpiRecovery reports
        // true.
        ppiTransportUncertain = true
    }
    /**
     * Queued work may run only while initialized, while the epoch still permits the given attempt,
     * and while the PPI transport is not marked uncertain.
     */
    private fun isAdmissible(intent: Int): Boolean =
        initialized && connectionEpoch.permits(intent) && !ppiTransportUncertain

    init {
        // 串行队列按入队时的连接尝试决定是否放行
        SerialQueue.shared.admissionFactory = {
            val admissionAttempt = connectAttempt
            val admission: () -> Boolean = { isAdmissible(admissionAttempt) }
            admission
        }
    }

    private val sportQuerySlot = VendorRequestSlot()

    private val finderSeenAddrs: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    private val finderLastEmitAt = ConcurrentHashMap<String, Long>()
    private var finderScanner: BluetoothLeScanner? = null
    private var finderScanCallback: ScanCallback? = null
    private var finderTargetMac: String? = null
    @Volatile private var finderTargetSeen: Boolean = false
    private var finderDiagnosticRunnable: Runnable? = null
    private var linkRssiPoll: Runnable? = null
    private var linkRssiCallback: BluetoothGattCallback? = null
    internal var linkRssiGatt: BluetoothGatt? = null
    internal var linkRssiGeneration: Int = 0

    private var btStateReceiver: BroadcastReceiver? = null
    private var btOnReconnectRunnable: Runnable? = null
    private var reconnectRunnable: Runnable? = null
    private var recoveryCleanupIntent: Int? = null
    private var vendorRetriesOwned = false
    private var pendingConnectRunnable: Runnable? = null
    private var pairingCacheRepairRunnable: Runnable? = null
    private var staleBondReceiver: BroadcastReceiver? = null
    private var pendingRecoveryMac: String? = null
    internal var pairingCacheRepairTriedMac: String? = null
    /**
     * Bound to the intent that is current when the adapter is constructed.
     */
    internal var connectCallback: AizoDeviceConnectCallback = createConnectCallback(connectionEpoch.currentIntent)

    /** 运动数据轮询任务引用 */
    @Volatile
    internal var sportPollingRunnable: Runnable? = null

    /** 待处理的电量查询 Result 集合 */
    private val pendingBatteryQueries: MutableSet<OnceGuard<Result<Map<String, Any>>>> = mutableSetOf()

    private val opusFileBeanCache: MutableMap<String, OpusFileBean> = mutableMapOf()

    /** 写入系统日志，并在主线程转发给上层日志回调 */
    internal fun nativeLog(level: String, msg: String) {
        // Written at info level whatever the level argument is.
        Log.i(TAG, msg)
        // Posted so that onLogMessage is always called on the main thread. The callback is read
        // when the post runs, not when it is queued.
        mainHandler.post {
            onLogMessage?.invoke(level, msg)
        }
    }

    /** 原始触摸码转手势名 */
    private fun touchGestureName(rawCode: Int): String = when (rawCode) {
        257 -> "singleTap"
        258 -> "doubleTap"
        259 -> "longPress"
        260 -> "slideUp"
        261 -> "slideDown"
        262 -> "release"
        else -> "unknown_$rawCode"
    }

    private fun ensureDeviceConfigCallbackRegistered() {
        if (deviceConfigCallbackRegistered) return

        // Checked again under the lock so that two callers on this adapter cannot both register
        // the SDK callback.
        synchronized(this) {
            if (deviceConfigCallbackRegistered) return

            val adapterRef = this
            ServiceSdkCommandV2.addDeviceConfigCallback { bean ->
                val connectAttempt = adapterRef.connectAttempt
                val connectedMac = try {
                    BtHelper.mac()
                } catch (_: Exception) {
                    null
                }
                // Delivery is tied to the attempt that was current when the config arrived. The
                // guard reads the MAC again on the main thread, so the config is accepted only if
                // the same non-blank peer is still connected and matches connectedMac.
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
                    // signalAll requires holding deviceConfigLock. Waiters on
                    // deviceConfigCondition wake once cachedDeviceConfig holds the new bean.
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
            // The flag is set only after addDeviceConfigCallback returns, so a throw there leaves
            // it unset and a later call tries again.
            deviceConfigCallbackRegistered = true
            Log.d(TAG, "DeviceConfig callback registered")
        }
    }

    /**
     * Both mcMeasurement and bloodPressure are taken from bloodPressureMonitoring.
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

    override fun isConnected(): Boolean {
        // Any exception from DeviceManager is reported as disconnected instead of being passed to
        // the caller.
        return try {
            DeviceManager.isConnect()
        } catch (_: Exception) {
            false
        }
    }

    private fun createConnectCallback(intent: Int): AizoDeviceConnectCallback = ConnectCallback(intent, this)

}
