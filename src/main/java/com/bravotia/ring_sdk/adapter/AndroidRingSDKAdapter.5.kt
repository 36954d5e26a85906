package com.bravotia.ring_sdk.adapter

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.obdevex.aizo.sdk.callback.AizoDeviceConnectCallback
import com.obdevex.ringsdk.ServiceSdkCommandV2
import com.obdevex.ringsdk.be.BtHelper
import com.obdevex.ringsdk.be.DeviceConfig
import com.obdevex.ringsdk.callback.BCallback
import com.bravotia.ring_sdk.utils.ConnectionCallbackDispatcher
import com.bravotia.ring_sdk.utils.ConnectionEpoch
import com.bravotia.ring_sdk.utils.OnceGuard
import com.bravotia.ring_sdk.utils.UnbindException
import com.bravotia.ring_sdk.utils.UnbindFailure
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Android 侧 SDK 适配器，对接 eiot Ring SDK。
 */
class AndroidRingSDKAdapter : RingSDKAdapter {

    private val callbackDispatcher = ConnectionCallbackDispatcher()
    private var appContext: Context? = null
    private var connectedMac: String? = null
    private var recoveryCleanupIntent: Int? = null
    private var pendingRecoveryMac: String? = null

    @Volatile
    private var initialized = false
    internal var pairingCacheRepairTriedMac: String? = null
    @Volatile
    private var ppiTransportUncertain = false
    private var reconnectRunnable: Runnable? = null
    internal var lastStateName = "disconnected"
    @Volatile
    internal var autoReconnectEnabled = true
    internal val connectionEpoch = ConnectionEpoch()
    internal lateinit var connectCallback: AizoDeviceConnectCallback

    companion object {
        /** DeviceConfig 回调中缓存的功能配置，用于 getFeatures() 直接返回。 */
        @Volatile
        var cachedDeviceConfig: DeviceConfig? = null

        // Lock + Condition：getFeatures 在无缓存时等待 DeviceConfig 回调
        private val deviceConfigLock = ReentrantLock()
        private val deviceConfigCondition = deviceConfigLock.newCondition()
    }

    override fun getFeatures(completion: (Map<String, Any>?) -> Unit) {
        // Answers null at once, on the caller's thread, without waiting for config.
        if (!isConnected()) {
            completion(null)
            return
        }
        // Attempt and mac are taken before any async work so that reply() can check them against
        // the state at request time.
        val connectAttempt = getConnectAttempt()
        val expectedMac = connectedMac
        ensureDeviceConfigCallbackRegistered()

        // 通过 dispatcher 回复；仅当仍连接着发起请求时的同一设备才视为有效
        fun reply(
            attempt: Int,
            onComplete: (Map<String, Any>?) -> Unit,
            mac: String?,
            result: Map<String, Any>?,
        ) {
            // The dispatcher only treats this reply as valid while the adapter is initialized and
            // connected, and the request's mac matches both connectedMac and BtHelper.mac()
            // (case-insensitive). A blank mac, or a BtHelper.mac() that throws, makes it invalid,
            // so a result can't reach a caller after a switch to another ring.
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
        if (cached != null) {
            Log.d("RingSDK.Android", "getFeatures: returning cached config, record=${cached.supportVoiceRecord}")
            reply(connectAttempt, completion, expectedMac, buildFeaturesMap(cached))
            return
        }

        val adapter = this
        // Waits on its own thread so the caller is not blocked for up to 8000 ms.
        Thread {
            var configMap: Map<String, Any>? = null
            deviceConfigLock.withLock {
                try {
                    // Checked again under the lock because the DeviceConfig callback may have
                    // filled the cache between the fast-path read and taking the lock.
                    if (cachedDeviceConfig == null) {
                        Log.d("RingSDK.Android", "getFeatures: no cache, waiting for DeviceConfig callback (timeout=${8000L}ms)")
                        // Condition.await() 在等待期间自动释放 deviceConfigLock
                        deviceConfigCondition.await(8000L, TimeUnit.MILLISECONDS)
                    }
                    // If the 8000 ms wait ends with no config, configMap stays null and the caller
                    // gets null.
                    configMap = cachedDeviceConfig?.let { adapter.buildFeaturesMap(it) }
                } catch (_: InterruptedException) {
                    Log.w("RingSDK.Android", "getFeatures: interrupted while waiting for DeviceConfig")
                    // Restores the interrupt flag. The reply below still goes out, with null.
                    Thread.currentThread().interrupt()
                }
            }
            // Replies outside withLock so the completion never runs while holding
            // deviceConfigLock.
            reply(connectAttempt, completion, expectedMac, configMap)
        }.start()
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    override fun executeOperation(type: Int, completion: (Boolean) -> Unit) {
        Log.i("RingSDK.Android", "executeOperation type=$type (1=factoryReset, 2=unbind, 4=restart)")
        if (!isConnected()) {
            Log.w("RingSDK.Android", "executeOperation: not connected")
            // Posted to the main looper instead of called inline, so the caller never gets the
            // completion before this method returns.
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
                    // Only unbind (2) forgets the paired device. Factory reset (1) keeps the saved
                    // mac.
                    clearPairedDevice()
                    connectedMac = null
                }
            }
            // 重启成功 → 延迟后若仍未连接且允许自动重连，则主动连接戒指
            if (result && type == 4 && restartMac != null) {
                nativeLog("I", "executeOperation restart: scheduling reconnect in 10s for mac=[redacted]")
                cancelReconnect()
                val runnable = Runnable {
                    // Clears the handle first so cancelReconnect does not target a runnable that
                    // has already fired.
                    reconnectRunnable = null
                    // Checked when the runnable fires, not when it is scheduled, so an unbind or
                    // factory reset during the delay blocks the reconnect.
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

        ServiceSdkCommandV2.deviceSet(type, object : BCallback {
            override fun result(result: Boolean) {
                wrappedCompletion.call(result)
            }
        })
    }

    override fun getConnectionState(): Map<String, Any> {
        val connected = isConnected()
        // Falls back to the saved mac, then to an empty string. An empty mac yields an empty name
        // and isBonded false.
        var mac = connectedMac ?: getSavedMac() ?: ""
        var name = if (mac.isNotEmpty()) {
            getSavedName() ?: ""
        } else ""

        // 有 mac 但没有保存的名字时，从系统蓝牙设备读取名字并保存
        if (name.isEmpty() && mac.isNotEmpty()) {
            // getRemoteDevice throws IllegalArgumentException on a malformed address. That case,
            // like a missing permission, is caught and leaves the name empty.
            try {
                val adapter = (appContext?.getSystemService(Context.BLUETOOTH_SERVICE)
                        as? BluetoothManager)?.adapter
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
            // A device with no Bluetooth adapter reports isPoweredOn as false.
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
        connectionEpoch.revoke()
        recoveryCleanupIntent = null
        pendingRecoveryMac = null
        cancelBatteryQueries()
        Log.i("RingSDK.Android", "unbind() called, connected=${isConnected()}")
        autoReconnectEnabled = false
        cancelReconnect()
        cancelPendingConnect()
        cancelPairingCacheRepairWatchdog()
        // Captured now because unbindCleanup clears connectedMac and the saved pairing before it
        // removes the bond.
        val macAtUnbind = connectedMac ?: getSavedMac()
        val requestAttempt = getConnectAttempt()
        val finish = OnceGuard<String> { source ->
            mainHandler.post {
                // Compared on the main thread after the callback or timeout. If a new connect
                // attempt started meanwhile, cleanup is skipped and the caller gets SUPERSEDED, so
                // the new pairing is not wiped.
                if (getConnectAttempt() != requestAttempt) {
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
                // The result is computed first and delivered 1500 ms after cleanup.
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
                // Fallback in case the ring never answers deviceSet(2). The callback and this
                // timeout both call finish, and local cleanup runs once, as documented above.
                mainHandler.postDelayed({
                    finish.call("timeout")
                }, 8000L)
            } catch (_: Exception) {
                nativeLog("W", "unbind command failed: reason=unbind_command_failed")
                finish.call("exception")
            }
        } else {
            // No command is sent. Only local cleanup and bond removal run.
            finish.call("not_connected")
        }
    }

    // ── 解绑本地清除逻辑 ─────

    private fun unbindCleanup(macAtUnbind: String?) {
        // Repeats the cancellation from unbind() because this runs later, after the callback or
        // timeout.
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

    private fun removeSystemBond(mac: String?): Boolean {
        if (mac == null) return false
        return try {
            val adapter = (appContext?.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
            val device = adapter?.getRemoteDevice(mac) ?: run {
                Log.w("RingSDK.Android", "removeSystemBond: device not found for mac=[redacted]")
                return false
            }
            // Only fully bonded devices are touched. A device still bonding is left as is.
            if (device.bondState != BluetoothDevice.BOND_BONDED) {
                Log.i("RingSDK.Android", "removeSystemBond: not bonded, skipping mac=[redacted]")
                return false
            }
            // removeBond is not public API, so it is called by reflection. A missing method or a
            // denied call is caught and returns false.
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
     * Case-insensitive substring match, so any name containing one of these markers counts.
     */
    private fun isRingDeviceName(name: String): Boolean =
        name.contains("RING", ignoreCase = true) ||
            name.contains("AIZO", ignoreCase = true) ||
            name.contains("FYB_CC", ignoreCase = true) ||
            name.contains("CareClaw", ignoreCase = true)

    override fun clearGhostBond(): Boolean {
        return try {
            val context = appContext ?: return false
            val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            val adapter = manager?.adapter
            // Returns false when there is no context or adapter, or Bluetooth is off. Returns true
            // once the scan finishes, even if nothing was removed.
            if (adapter == null || !adapter.isEnabled) false
            else {
                val savedMac = connectedMac ?: getSavedMac()
                var removed = false
                // Iterates a snapshot list while bonds are removed.
                for (device in adapter.bondedDevices.toList()) {
                    // 设备名匹配即视为 ghost bond 疑似目标；当前配对设备（地址相同）跳过
                    val deviceName = try {
                        // Without the Bluetooth connect permission, reading the name can throw
                        // SecurityException. The name then counts as empty, so the device does not
                        // match and stays bonded.
                        device.name ?: ""
                    } catch (_: SecurityException) {
                        ""
                    }
                    val isRing = isRingDeviceName(deviceName)
                    // The saved device is skipped. With no saved mac, every bonded device whose
                    // name matches is removed.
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

    private var staleBondReceiver: BroadcastReceiver? = null

    private fun registerStaleBondReceiver(targetMac: String) {
        // Unregisters any previous receiver first, so at most one is registered.
        unregisterStaleBondReceiver()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val device = intent?.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
                if (!device.address.equals(targetMac, ignoreCase = true)) return
                val state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR)
                // 目标设备的 bond 已解除后不再监听
                if (state == BluetoothDevice.BOND_NONE) {
                    unregisterStaleBondReceiver()
                }
            }
        }
        val filter = IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        appContext?.registerReceiver(receiver, filter)
        staleBondReceiver = receiver
        nativeLog("D", "staleBondReceiver: registered for mac=[redacted]")
    }

    internal fun unregisterStaleBondReceiver() {
        val receiver = staleBondReceiver
        if (receiver != null) {
            // An exception on unregistering is ignored, and the field is cleared anyway.
            try { appContext?.unregisterReceiver(receiver) } catch (_: Exception) {}
            staleBondReceiver = null
            nativeLog("D", "staleBondReceiver: unregistered")
        }
    }

    override fun setMeasureInterval(minutes: Int, completion: (Result<Boolean>) -> Unit) {
        if (!isConnected()) {
            completion(Result.failure(Exception("Ring not connected")))
            return
        }
        ServiceSdkCommandV2.setDeviceMeasureTime(minutes, object : BCallback {
            override fun result(result: Boolean) {
                mainHandler.post {
                    // A false from the ring still arrives as success(false). Failure is used only
                    // for "not connected".
                    completion(Result.success(result))
                }
            }
        })
    }

}
