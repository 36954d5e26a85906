/*
 * Turns the ring SDK's connect, disconnect and connect-error events into adapter state, each
 * posted to the adapter's lifecycle dispatcher under the attempt number this callback was created
 * with. A connect counts only when the SDK's MAC matches the adapter's connected MAC and the link
 * is up; it then clears reconnect and repair timers, posts "connected" and starts binding through
 * notifyBoundDevice with a BindingResultCallback. Disconnect and error both record link loss,
 * cancel battery queries, persist and post a state, and may schedule a reconnect.
 */
package com.bravotia.ring_sdk.adapter

import android.bluetooth.BluetoothManager
import android.content.Context
import android.util.Log
import com.obdevex.aizo.sdk.callback.AizoDeviceConnectCallback
import com.obdevex.ringsdk.ServiceSdkCommandV2
import com.obdevex.ringsdk.be.BtHelper
import com.bravotia.ring_sdk.utils.SerialQueue
import kotlin.concurrent.withLock

// AizoDeviceConnectCallback
// Interface: connect(), disconnect(), connectError(Throwable, Int)
class AizoConnectCallback(private val intent: Int, private val adapter: AndroidRingSDKAdapter) : AizoDeviceConnectCallback {
    override fun connect() {
        // The MAC is read before posting, so the check uses the peer the SDK reported at callback
        // time; a throw gives null, which fails the check.
        val mac = try { BtHelper.mac() } catch (e: Exception) { null }
        adapter.lifecycleDispatcher.post(intent) {
            val connected = adapter.connectedMac
            // A blank MAC, a case-insensitive mismatch with connectedMac, or a link no longer seen
            // as connected marks the callback as stale, and nothing changes.
            if (mac.isNullOrBlank() || connected.isNullOrBlank() || !mac.equals(connected, ignoreCase = true) || !adapter.isConnected()) {
                adapter.nativeLog("W", "connected callback ignored reason=connected_peer_mismatch attempt=$intent")
                return@post
            }
            // With auto-reconnect off the event is dropped quietly, leaving connectingIntent and
            // vendorCleanupRequired as they were.
            if (!adapter.autoReconnectEnabled) return@post
            adapter.vendorCleanupRequired = false
            adapter.connectingIntent = null
            adapter.connectionEpoch.observeLinkReady()
            // Captured now so BindingResultCallback can reject its answer if a newer connect
            // begins before binding replies.
            val businessAttempt = adapter.connectAttempt
            adapter.nativeLog("I", "BLE callback: connected (attempt=#$intent mac=[redacted])")
            // Clear the cached device config on a new connection
            AndroidRingSDKAdapter.deviceConfigLock.withLock {
                AndroidRingSDKAdapter.cachedDeviceConfig = null
                Log.d("RingSDK.Android", "DeviceConfig cache cleared on new connection")
            }
            // Cancels the reconnect, pending-connect and repair timers so none of them fires
            // against the link that just came up.
            adapter.cancelReconnect()
            adapter.cancelPendingConnect()
            adapter.cancelPairingCacheRepairWatchdog()
            adapter.pairingCacheRepairTriedMac = null
            adapter.unregisterStaleBondReceiver()
            // As in the other two paths, the state is set, then persisted, then posted.
            adapter.lastStateName = "connected"
            adapter.saveConnectionState("connected")
            adapter.postState("connected")
            // Stays empty if the lookup fails; binding and savePairedDevice then receive the empty
            // name.
            var deviceName = ""
            try {
                // Get the actual Bluetooth device name
                val bluetoothAdapter = (adapter.appContext?.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
                val bluetoothDevice = bluetoothAdapter?.getRemoteDevice(mac)
                deviceName = bluetoothDevice?.name ?: ""
            } catch (e: SecurityException) {
                // BLUETOOTH_CONNECT permission missing
                adapter.nativeLog("W", "Missing BLUETOOTH_CONNECT permission to get device name")
            } catch (e: Exception) {}

            adapter.nativeLog("I", "notifyBoundDevice: sending for mac=[redacted] name=[redacted] attempt=#$intent")

            // The binding outcome arrives later in BindingResultCallback, which is what moves the
            // state on to authSuccess.
            ServiceSdkCommandV2.notifyBoundDevice(deviceName, mac, BindingResultCallback(adapter, businessAttempt, mac, intent, deviceName))
        }
    }
    override fun disconnect() {
        adapter.lifecycleDispatcher.post(intent, isEligible = { !adapter.isConnected() }) {
            // A disconnect for the attempt still being connected is skipped, so that attempt's
            // state is left intact.
            if (adapter.connectingIntent == intent) {
                adapter.nativeLog("D", "connection callback deferred reason=attempt_in_progress intent=$intent")
                return@post
            }
            adapter.connectionEpoch.observeLinkLoss()
            // Cancel any pending battery queries.
            adapter.cancelBatteryQueries()
            // Read once so the cleanup branch and the reconnect branch below see the same value.
            val autoReconnect = adapter.autoReconnectEnabled
            adapter.nativeLog("I", "BLE callback: disconnected (attempt=#${adapter.connectAttempt} mac=[redacted] autoReconnect=$autoReconnect)")
            // With auto-reconnect off every timer is cancelled and the connect callback is removed
            // from the SDK; any exception from the removal is ignored.
            if (!autoReconnect) {
                adapter.cancelReconnect()
                adapter.cancelPendingConnect()
                adapter.cancelPairingCacheRepairWatchdog()
                adapter.unregisterStaleBondReceiver()
                try { ServiceSdkCommandV2.removeCallback(adapter.connectCallback) } catch (e: Exception) {}
            }
            // Cancel all pending queued commands on disconnect
            SerialQueue.shared.cancelAll("DISCONNECTED", "Ring disconnected")
            adapter.lastStateName = "disconnected"
            adapter.saveConnectionState("disconnected")
            adapter.postState("disconnected")
            if (autoReconnect) {
                adapter.scheduleReconnect()
            }
        }
    }
    override fun connectError(throwable: Throwable, state: Int) {
        adapter.lifecycleDispatcher.post(intent, isEligible = { !adapter.isConnected() }) {
            // Only a transient GATT error for the in-progress attempt is skipped; any other error
            // ends that attempt here.
            if (adapter.connectingIntent == intent && adapter.isTransientGattError(state)) {
                adapter.nativeLog("D", "connection callback deferred reason=attempt_in_progress intent=$intent")
                return@post
            }
            adapter.connectingIntent = null
            adapter.vendorCleanupRequired = true
            adapter.connectionEpoch.observeLinkLoss()
            // Cancel any pending battery queries.
            adapter.cancelBatteryQueries()
            // Text posted with connectFailed: the numeric state plus the throwable's message, or a
            // fixed fallback text when the message is null.
            val msg = "错误码:$state, ${throwable.message ?: "连接失败"}"
            adapter.nativeLog("E", "BLE callback: connectError state=$state attempt=$intent reason=connect_callback_error")
            adapter.unregisterStaleBondReceiver()
            adapter.cancelPairingCacheRepairWatchdog()
            // Unlike the disconnect path, the connect callback is removed here whatever the
            // auto-reconnect setting is.
            try { ServiceSdkCommandV2.removeCallback(adapter.connectCallback) } catch (e: Exception) {}
            adapter.lastStateName = "connectFailed"
            adapter.saveConnectionState("connectFailed")
            adapter.postState("connectFailed", msg)
            // A reconnect follows only a transient GATT error with auto-reconnect on; any other
            // error leaves the state at connectFailed.
            if (adapter.autoReconnectEnabled && adapter.isTransientGattError(state)) {
                adapter.scheduleReconnect()
            } else {
                adapter.nativeLog("W", "connectError: not scheduling reconnect (state=$state autoReconnect=${adapter.autoReconnectEnabled})")
            }
        }
    }
}
