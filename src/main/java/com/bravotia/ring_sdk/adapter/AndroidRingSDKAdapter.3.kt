package com.bravotia.ring_sdk.adapter

import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.obdevex.aizo.sdk.callback.AizoDeviceConnectCallback
import com.obdevex.ringsdk.ServiceSdkCommandV2
import com.obdevex.ringsdk.be.BtHelper
import com.obdevex.ringsdk.be.DeviceConfig
import com.obdevex.ringsdk.be.DeviceManager
import com.bravotia.ring_sdk.utils.ConnectionEpoch
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class AndroidRingSDKAdapter : RingSDKAdapter {

    companion object {
        /**
         * Guarded by deviceConfigLock; waiters use deviceConfigCondition.
         */
        @Volatile
        var cachedDeviceConfig: DeviceConfig? = null
        val deviceConfigLock = ReentrantLock()
        private val deviceConfigCondition: Condition = deviceConfigLock.newCondition()
        private const val PAIRING_CACHE_REPAIR_TIMEOUT_MS = 40000L
    }

    var appContext: Context? = null
        private set
    private var connectedMac: String? = null
    private var connectingIntent: Int? = null
    private var consecutiveFailures = 0
    private var finderDiagnosticRunnable: Runnable? = null
    private var finderScanCallback: ScanCallback? = null
    private var finderScanner: BluetoothLeScanner? = null
    private var finderTargetMac: String? = null
    /**
     * Written from the scan callback and read elsewhere, hence volatile.
     */
    @Volatile private var finderTargetSeen = false
    @Volatile private var initialized = false
    var onScanResult: ((List<Map<String, Any>>) -> Unit)? = null
    private var pairingCacheRepairRunnable: Runnable? = null
    private var pairingCacheRepairTriedMac: String? = null
    private var pendingConnectRunnable: Runnable? = null
    private var pendingRecoveryMac: String? = null
    private var recoveryCleanupIntent: Int? = null
    private var vendorCleanupRequired = false
    private var vendorRetriesOwned = false
    private val mainHandler = Handler(Looper.getMainLooper())
    private var lastStateName: String = "disconnected"
    @Volatile private var autoReconnectEnabled = true
    private val connectionEpoch = ConnectionEpoch()
    private val finderLastEmitAt = ConcurrentHashMap<String, Long>()
    private val finderSeenAddrs: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    private var connectCallback: AizoDeviceConnectCallback = createConnectCallback(connectionEpoch.currentIntent)

    private fun stopFinderDiagnostics() {
        val runnable = finderDiagnosticRunnable
        if (runnable != null) mainHandler.removeCallbacks(runnable)
        finderDiagnosticRunnable = null
    }

    private fun normalizeMac(value: String): String {
        return value.uppercase().replace(Regex("""[^0-9A-Z]"""), "")
    }

    private fun emitFinderResult(result: ScanResult?) {
        if (result == null) return
        val dev = result.device ?: return
        val addr = try { dev.address } catch (_: SecurityException) { null } ?: return
        // Every address is recorded, including ones filtered out below by the target.
        finderSeenAddrs.add(addr)

        val target = finderTargetMac
        // Addresses are compared after normalization, e.g. "aa:bb:cc:dd:ee:ff" becomes
        // "AABBCCDDEEFF". This assumes finderTargetMac is stored in that form.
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
        // Results are delivered to onScanResult on the main thread, one entry per call.
        mainHandler.post {
            onScanResult?.invoke(listOf(entry))
        }
    }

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

    override fun stopScan() {
        Log.d("RingSDK.Android", "stopScan")
        stopFinderScan()
        ServiceSdkCommandV2.stopSearchBtDevice()
    }

    // Always completes with a null RSSI.
    override fun readConnectedRssi(completion: (Result<Int?>) -> Unit) {
        completion(Result.success(null))
    }

    // Whether the peer currently has a GATT link; null when it cannot be determined.
    private fun hasPeerGattLink(mac: String): Boolean? {
        return try {
            val manager = appContext?.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            // Null when the Bluetooth service is unavailable or the query throws, for example on a
            // missing permission.
            manager?.getConnectedDevices(BluetoothProfile.GATT)?.any { it.address.equals(mac, true) }
        } catch (_: Exception) {
            null
        }
    }

    override fun connect(mac: String) {
        // All connection state is touched only on the main thread, so calls from other threads are
        // re-posted there instead of running inline.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { connectInternal(mac) }
            return
        }
        connectInternal(mac)
    }

    private fun connectInternal(mac: String, restart: Boolean = false) {
        // While a recovery cleanup for the current intent is running, the request is only
        // remembered. A request for the peer already held stores null, since nothing needs to
        // change.
        if (recoveryCleanupIntent == connectionEpoch.currentIntent && autoReconnectEnabled) {
            pendingRecoveryMac = if (connectedMac.equals(mac, true)) null else mac
            nativeLog("D", "connect deferred reason=recovery_cleanup_pending")
            return
        }
        // A repeat request for the peer this intent is already connecting to is dropped, so the
        // pending attempt and its watchdog are not restarted.
        if (!restart && initialized && autoReconnectEnabled &&
            connectingIntent == connectionEpoch.currentIntent &&
            connectedMac.equals(mac, true)) {
            nativeLog("I", "connect coalesced reason=same_peer_connecting attempt=#${getConnectAttempt()}")
            return
        }
        val natLinkPre = try { DeviceManager.isConnect() } catch (_: Exception) { false }
        val peerMatchPre = try { BtHelper.isEquals(mac) } catch (_: Exception) { false }
        // The vendor link is already up to this peer, so it is reused without advancing the epoch.
        // Only the callback is re-registered and an authenticated state is re-announced.
        if (natLinkPre && peerMatchPre && autoReconnectEnabled && !vendorCleanupRequired &&
            connectionEpoch.permits(getConnectAttempt())) {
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
        // A timed-out attempt must be cleaned up before a new one starts; the repair marker is
        // reset so the follow-up attempt gets a fresh retry.
        if (vendorCleanupRequired) {
            cleanupTimedOutConnection(mac) {
                pairingCacheRepairTriedMac = null
                finishPairingCacheRepair(mac)
            }
            return
        }
        // A restart from pairing-cache repair keeps the marker, so a second timeout on the same
        // peer ends in connectFailed instead of looping.
        if (!restart) pairingCacheRepairTriedMac = null
        // Advancing the epoch makes runnables and callbacks from earlier attempts see a stale
        // intent and do nothing. The callback is rebuilt bound to the new intent.
        connectionEpoch.advance()
        try { ServiceSdkCommandV2.removeCallback(connectCallback) } catch (_: Exception) {}
        connectCallback = createConnectCallback(connectionEpoch.currentIntent)
        cancelBatteryQueries()
        // Waiters on the device config are woken with the cache cleared, so they do not keep
        // waiting for or reading the previous peer's config.
        deviceConfigLock.withLock {
            cachedDeviceConfig = null
            deviceConfigCondition.signalAll()
        }

        val prevState = lastStateName
        val prevMacMatch = connectedMac.equals(mac, true)
        nativeLog("I", "connect(#${getConnectAttempt()}) mac=[redacted] prevState=$prevState samePeer=$prevMacMatch nativeConnected=$natLinkPre")

        autoReconnectEnabled = true
        cancelReconnect()
        cancelPendingConnect()
        connectedMac = mac
        val natLink = natLinkPre
        val peerMatch = peerMatchPre
        if (natLink && !peerMatch) {
            // The completion goes on only if the intent is then exactly one past the current one
            // and the target is unchanged. Any other value means another request got in first.
            val targetAttempt = connectionEpoch.currentIntent + 1
            nativeLog("I", "switching connected peer reason=connect_target_changed attempt=$targetAttempt")
            lastStateName = "connecting"
            postState("connecting")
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
            nativeLog("I", "connect(#${getConnectAttempt()}) skipped: native link already connected")
            // Replays the connected event through the callback bound to the current intent.
            connectCallback.connect()
            return
        }
        connectingIntent = connectionEpoch.currentIntent
        cancelPairingCacheRepairWatchdog()
        registerStaleBondReceiver(mac)
        lastStateName = "connecting"
        saveConnectionState("connecting")
        postState("connecting")
        // Removing before adding keeps the callback from being registered twice.
        try { ServiceSdkCommandV2.removeCallback(connectCallback) } catch (_: Exception) {}
        ServiceSdkCommandV2.addCallback(connectCallback)

        connectAfterDelay(mac)
    }

    /**
     * Runs on the main handler after the delay, 300 ms by default. Every guard is rechecked at run
     * time because state can change in between.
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
            if (lastStateName != "connecting") {
                nativeLog("I", "connectAfterDelay(#$expectedAttempt) re-asserting connecting (was $lastStateName)")
                lastStateName = "connecting"
                saveConnectionState("connecting")
                postState("connecting")
            }
            nativeLog("I", "connectAfterDelay(#$expectedAttempt) executing connect to [redacted] (waited ${delayMs}ms)")
            try {
                // When the vendor is already connecting to this peer and its retries are not held
                // by this adapter, that attempt is adopted instead of issuing a second connect.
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
                    // Paused again even after a failed connect, so vendor retries stay off while
                    // this adapter drives the link. The ownership flag follows whether the pause
                    // succeeded.
                    BtHelper.pauseReconnect()
                    vendorRetriesOwned = true
                } catch (_: Exception) {
                    vendorRetriesOwned = false
                    nativeLog("W", "reason_code=vendor_retry_pause_failed intent=$expectedAttempt")
                }
            }
            // The watchdog is armed only if this attempt is still the current one after the vendor
            // call.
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

    private fun cancelPendingConnect() {
        pendingConnectRunnable?.let {
            mainHandler.removeCallbacks(it)
            pendingConnectRunnable = null
        }
    }

    /**
     * After PAIRING_CACHE_REPAIR_TIMEOUT_MS (40 s), a still-pending attempt becomes one of three
     * outcomes. A ready link is adopted, a confirmed missing GATT link becomes a disconnect plus
     * reconnect, and otherwise the attempt is retried once per peer.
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
            if (isConnected() && BtHelper.isEquals(mac)) {
                connectingIntent = null
                connectCallback.connect()
                return@Runnable
            }
            val gattLink = hasPeerGattLink(mac)
            // Only a confirmed false counts as no link; null, meaning unknown, falls through to
            // the repair path.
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
            // Second timeout for the same peer: give up with a user-facing message and keep the
            // Android bond.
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
            // Marks this peer as tried, so the next timeout for it ends in connectFailed.
            pairingCacheRepairTriedMac = mac
            nativeLog("W", "pairingCacheRepair: still connecting after ${PAIRING_CACHE_REPAIR_TIMEOUT_MS}ms (attempt=#$attempt). Retrying connection with Android bond preserved")
            repairPairingCacheAndReconnect(mac)
        }
        pairingCacheRepairRunnable = runnable
        mainHandler.postDelayed(runnable, PAIRING_CACHE_REPAIR_TIMEOUT_MS)
        nativeLog("D", "pairingCacheRepair: watchdog scheduled for mac=[redacted] attempt=#$attempt delay=${PAIRING_CACHE_REPAIR_TIMEOUT_MS}ms")
    }

    private fun cancelPairingCacheRepairWatchdog() {
        pairingCacheRepairRunnable?.let {
            mainHandler.removeCallbacks(it)
            pairingCacheRepairRunnable = null
        }
    }

}
