package com.bravotia.ring_sdk.adapter

import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.obdevex.aizo.base.LocalSaveInfo
import com.obdevex.aizo.ble.base.BleConfig
import com.obdevex.ringsdk.ServiceSdkCommandV2
import com.obdevex.ringsdk.base.LocalSave
import com.obdevex.ringsdk.battery.PowerState
import com.obdevex.ringsdk.bean.ExBluetoothDevice
import com.obdevex.ringsdk.bean.SmartTouchEventModel
import com.obdevex.ringsdk.callback.OnBluetoothSearchListener
import com.obdevex.ringsdk.callback.PowerStateCallback
import com.obdevex.ringsdk.callback.SmartTouchEventCallback
import com.bravotia.ring_sdk.utils.ConnectionEpoch
import com.bravotia.ring_sdk.utils.ConnectionIdentityPolicy
import java.io.File
import java.util.concurrent.ConcurrentHashMap

class AndroidRingSDKAdapter : RingSDKAdapter {

    private val mainHandler = Handler(Looper.getMainLooper())
    override var onScanResult: ((List<Map<String, Any>>) -> Unit)? = null
    override var onBatteryUpdated: ((Map<String, Any>) -> Unit)? = null
    override var onTouchEvent: ((Map<String, Any>) -> Unit)? = null

    @Volatile
    private var initialized = false
    @Volatile
    private var autoReconnectEnabled: Boolean = true

    private var appContext: Context? = null
    private var connectedMac: String? = null
    private var lastStateName = "disconnected"
    private val connectionEpoch = ConnectionEpoch()

    @Volatile
    private var batteryListener: PowerStateCallback? = null
    @Volatile
    private var touchEventCallback: SmartTouchEventCallback? = null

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
        if (initialized) {
            nativeLog("D", "SDK already initialized, skipping")
            return
        }

        appContext = context.applicationContext
        val application = context.applicationContext as Application

        nativeLog("I", "Initializing SDK: region=$region, appId=$appId, version=$version")

        val logDir = File(application.getExternalFilesDir(null), "aizo/log")
        if (!logDir.exists()) logDir.mkdirs()
        BleConfig.setLogcatPath(logDir.absolutePath)
        nativeLog("I", "SDK log path set to: ${logDir.absolutePath}")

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

        // Re-initialize unregisters the previous listeners first so events are not delivered
        // twice.
        batteryListener?.let {
            ServiceSdkCommandV2.unregisterPowerStateListener(it)
        }
        batteryListener = null

        touchEventCallback?.let {
            ServiceSdkCommandV2.removeSmartTouchEventListener(it)
        }
        touchEventCallback = null

        val callback = object : PowerStateCallback {
            override fun PowerState(bean: PowerState) {
                // Callbacks from a listener replaced by a later initialize are dropped, so only
                // the current registration reports battery.
                if (batteryListener !== this) return
                val epoch = connectAttempt
                val targetMac = connectedMac
                val payload = mapOf(
                    "level" to bean.electricity,
                    "chargingState" to bean.workingMode
                )
                mainHandler.post {
                    // Identity and epoch are checked again on the main thread because a newer
                    // initialize or connection attempt may land between the callback and this
                    // post.
                    if (batteryListener !== this || !connectionEpoch.permits(epoch)) return@post
                    // A missing target or one that no longer matches connectedMac
                    // (case-insensitive) discards the reading instead of showing it for another
                    // ring.
                    if (targetMac.isNullOrBlank() || !targetMac.equals(connectedMac, ignoreCase = true)) return@post
                    onBatteryUpdated?.invoke(payload)
                }
            }
        }
        batteryListener = callback
        ServiceSdkCommandV2.registerPowerStateListener(callback)

        val touchCallback = object : SmartTouchEventCallback {
            override fun onSmartTouchEvent(values: List<SmartTouchEventModel>) {
                // Same identity guard as the battery listener; after re-initialize, the replaced
                // callback emits nothing.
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

        // If setBtParm rejects the replacement, the throw below comes before initialized is set,
        // so a later initialize runs in full again. The listener cleanup above also removes the
        // listeners this call already registered.
        val identityDecision = ConnectionIdentityPolicy.select(
            backendAuthKey = authKey,
            currentAuthKey = LocalSave.getBtConnectId(),
            fallbackAuthKey = LocalSaveInfo.appId,
            hasStandaloneProof = !getSavedMac().isNullOrEmpty() || isConnected()
        )
            // A null replacement leaves the current identity untouched.
            identityDecision.replacement?.let { replacement ->
            val accepted = ServiceSdkCommandV2.setBtParm(replacement)
            if (!accepted) {
                nativeLog("W", "reason_code=bt_identity_set_rejected operation=initialize")
                throw IllegalStateException("bt_identity_set_rejected")
            }
        }
        nativeLog("I", "reason_code=${identityDecision.reason} operation=initialize")

        registerBtStateReceiver()

        val savedMac = getSavedMac()
        val savedState = getSavedConnectionState()
        val systemConnected = isConnected()

        if (!savedMac.isNullOrEmpty()) {
            nativeLog("I", "Found saved paired device: [redacted], auto-connecting...")
            connectedMac = savedMac

            if (systemConnected) {
                // With no saved state, a system-level connection is reported as "connected".
                val restoredState = savedState ?: "connected"
                lastStateName = restoredState
                Log.i("RingSDK.Android", "Native connected, restored state: $restoredState")
                postState(restoredState)
            } else {
                lastStateName = "disconnected"
                saveConnectionState("disconnected")
                Log.i("RingSDK.Android", "Native not connected, auto-connecting...")
                // The 500 ms delayed reconnect runs only if nothing changed in between: still
                // initialized, auto-reconnect on, same attempt, same MAC and not yet connected.
                val epoch = connectAttempt
                mainHandler.postDelayed({
                    if (initialized && autoReconnectEnabled && connectAttempt == epoch && connectedMac == savedMac && !isConnected()) {
                        connect(savedMac)
                    }
                }, 500)
            }
        } else {
            lastStateName = if (systemConnected) "connected" else "disconnected"
        }

        // Set last, so an early throw leaves the adapter uninitialized.
        initialized = true
        nativeLog("I", "SDK initialized successfully")
    }

    override fun setBtConnectId(connectId: String): Boolean {
        return ServiceSdkCommandV2.setBtParm(connectId)
    }

    override fun startScan(finderMode: Boolean) {
        startScan(finderMode, null)
    }

    override fun startScan(finderMode: Boolean, targetMac: String?) {
        val ctx = appContext
        if (ctx != null) {
            val manager = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            val adapter = manager?.adapter
            val hasBle = ctx.packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE)
            Log.w("RingSDK.Android", "startScan: hasBLE=$hasBle, adapter=${adapter != null}, enabled=${adapter?.isEnabled}, state=${adapter?.state}")
            // With no appContext the readiness check is skipped and the scan call proceeds.
            if (!hasBle || adapter == null || !adapter.isEnabled) {
                throw IllegalStateException("Bluetooth adapter is not ready for BLE scan")
            }
        }
        if (finderMode) {
            startFinderScan(targetMac)
            return
        }
        // The raw finder scan is stopped so it does not run alongside the SDK search.
        stopFinderScan()
        reportBondedConnectedRings()
        nativeLog("I", "startScan: calling searchBtDevice, onScanResult=${onScanResult != null}")
        ServiceSdkCommandV2.searchBtDevice(
            listener = object : OnBluetoothSearchListener {
                override fun start() {
                    Log.w("RingSDK.Android", "Scan callback: START")
                }

                override fun end() {
                    Log.w("RingSDK.Android", "Scan callback: END")
                }

                override fun search(bluetoothDevice: ExBluetoothDevice) {
                    Log.w("RingSDK.Android", "Scan callback: FOUND device name=[redacted] mac=[redacted]")
                    val deviceInfo = mapOf<String, Any>(
                        "name" to (bluetoothDevice.name ?: ""),
                        "macAddress" to (bluetoothDevice.address ?: ""),
                        "rssi" to (bluetoothDevice.scanResult?.rssi ?: 0)
                    )
                    // Results are delivered on the main thread.
                    mainHandler.post {
                        onScanResult?.invoke(listOf(deviceInfo))
                    }
                }
            }
        )
    }

    private var finderScanner: BluetoothLeScanner? = null
    private var finderScanCallback: ScanCallback? = null
    private var finderTargetMac: String? = null
    @Volatile
    private var finderTargetSeen = false
    private var finderDiagnosticRunnable: Runnable? = null

    private var linkRssiGatt: BluetoothGatt? = null
    private var linkRssiCallback: BluetoothGattCallback? = null
    private var linkRssiGeneration = 0
    private var linkRssiPoll: Runnable? = null
    private val finderSeenAddrs = ConcurrentHashMap.newKeySet<String>()
    private val finderLastEmitAt = ConcurrentHashMap<String, Long>()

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
        // Per-scan de-duplication and throttle state start empty for each finder scan.
        finderLastEmitAt.clear()
        finderSeenAddrs.clear()
        // A target that normalizes to an empty string counts as no target, so the scan is
        // unfiltered.
        finderTargetMac = targetMac?.let(::normalizeMac)?.takeIf { it.isNotEmpty() }
        finderTargetSeen = false
        finderScanner = scanner
        finderScanCallback = callback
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
            // The fields are cleared so later stop logic does not treat a scan that never started
            // as active.
            finderScanner = null
            finderScanCallback = null
            throw IllegalStateException("Finder scan could not start: ${error.message}")
        }
        // Diagnostics and the link probe start only after the scan has started.
        startFinderDiagnostics()
        startLinkRssiProbe(finderTargetMac)
    }

    private fun startLinkRssiProbe(mac: String?) {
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
            val address = if (mac.length == 12) mac.chunked(2).joinToString(":") else mac
            adapter.getRemoteDevice(address)
        } catch (_: IllegalArgumentException) {
            null
        }
        if (device == null) {
            nativeLog("W", "link rssi probe: skipped invalid_mac")
            return
        }
        // Each probe gets a new generation. Callbacks and poll runnables holding an older value
        // return without acting.
        val generation = linkRssiGeneration + 1
        linkRssiGeneration = generation
        val callback = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                if (generation != linkRssiGeneration) {
                    return
                }
                // RSSI is read only on the GATT this probe currently owns.
                if (newState == BluetoothProfile.STATE_CONNECTED && linkRssiGatt === gatt) {
                    gatt.readRemoteRssi()
                    return
                }
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    nativeLog("D", "link rssi probe: disconnected status=$status")
                    // The disconnect caused by stopLinkRssiProbe itself does not re-enter it,
                    // because linkRssiGatt is already null by then.
                    if (linkRssiGatt === gatt) {
                        stopLinkRssiProbe()
                    }
                }
            }

            override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) {
                if (generation != linkRssiGeneration || linkRssiGatt !== gatt) {
                    return
                }
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    emitLinkRssi(rssi)
                } else {
                    nativeLog("W", "link rssi probe: read failed status=$status")
                }
            }
        }
        linkRssiCallback = callback
        linkRssiGatt = try {
            // No auto-connect, and TRANSPORT_LE forces a Low Energy link.
            device.connectGatt(appContext, false, callback, BluetoothDevice.TRANSPORT_LE)
        } catch (error: Throwable) {
            nativeLog("W", "link rssi probe: connect failed ${error.javaClass.simpleName}")
            null
        }
        nativeLog("I", "link rssi probe: started gatt=${if (linkRssiGatt == null) "null" else "created"}")
        // Polling is started only when connectGatt returned a GATT.
        linkRssiGatt?.let { startLinkRssiPolling(generation) }
    }

    private fun startLinkRssiPolling(generation: Int) {
        stopLinkRssiPolling()
        val runnable = object : Runnable {
            override fun run() {
                if (generation != linkRssiGeneration) {
                    return
                }
                linkRssiGatt?.readRemoteRssi()
                // Polls every 700 ms after a first read at 150 ms, until the generation changes or
                // polling is removed.
                mainHandler.postDelayed(this, 700)
            }
        }
        linkRssiPoll = runnable
        mainHandler.postDelayed(runnable, 150)
    }

    private fun stopLinkRssiPolling() {
        linkRssiPoll?.let(mainHandler::removeCallbacks)
        linkRssiPoll = null
    }

    private fun stopLinkRssiProbe() {
        // The generation is bumped before anything else, so a runnable or callback already in
        // flight becomes stale even if removeCallbacks misses it.
        linkRssiGeneration += 1
        stopLinkRssiPolling()
        val gatt = linkRssiGatt
        // The field is cleared before disconnecting so the resulting state callback no longer
        // matches this GATT.
        linkRssiGatt = null
        linkRssiCallback = null
        gatt?.let {
            // Disconnect and close are guarded separately so close still runs when disconnect
            // throws.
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

    private fun emitLinkRssi(rssi: Int) {
        // Without a finder target, link RSSI is not emitted.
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
        // Diagnostics run only for a targeted scan and log once, 10 s after start, whether the
        // target was seen.
        if (finderTargetMac == null) return
        val runnable = object : Runnable {
            override fun run() {
                // A cleared finderScanCallback means the scan ended, so nothing is logged.
                if (finderScanCallback == null) {
                    return
                }
                nativeLog("I", "finder scan: advertisements=${if (finderTargetSeen) "seen" else "none"}")
            }
        }
        finderDiagnosticRunnable = runnable
        mainHandler.postDelayed(runnable, 10_000)
    }

}
