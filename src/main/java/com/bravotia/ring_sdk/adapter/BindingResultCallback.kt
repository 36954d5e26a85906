/*
 * Handles the ring's answer to the bound-device notification sent after connect, posted to the
 * callback dispatcher under the business attempt number.
 */
package com.bravotia.ring_sdk.adapter

import com.obdevex.ringsdk.be.BtHelper
import com.obdevex.ringsdk.callback.BCallback

class BindingResultCallback(
    private val adapter: AndroidRingSDKAdapter,
    private val businessAttempt: Int,
    private val mac: String,
    private val attempt: Int,
    private val deviceName: String
) : BCallback {
    override fun result(ok: Boolean) {
        adapter.callbackDispatcher.post(businessAttempt) {
            // The answer is dropped if a newer connect attempt started, the link went down, or the
            // adapter's or the SDK's current MAC no longer matches the bound MAC.
            if (businessAttempt != adapter.connectAttempt || !adapter.isConnected() ||
                !mac.equals(adapter.connectedMac, ignoreCase = true) ||
                !mac.equals(try { BtHelper.mac() } catch (e: Exception) { null }, ignoreCase = true)
            ) {
                adapter.nativeLog("D", "binding callback ignored reason=binding_peer_superseded")
                return@post
            }
            // Success resets the failure counter and the repair watchdog, reports authSuccess and
            // saves the device; failure only logs and leaves the state at connected.
            if (ok) {
                adapter.nativeLog("I", "notifyBoundDevice success mac=[redacted] name=[redacted] attempt=#$attempt")
                adapter.cancelPairingCacheRepairWatchdog()
                adapter.pairingCacheRepairTriedMac = null
                adapter.consecutiveFailures = 0
                adapter.lastStateName = "authSuccess"
                adapter.saveConnectionState("authSuccess")
                adapter.postState("authSuccess")
                adapter.savePairedDevice(mac, deviceName)
            } else {
                adapter.nativeLog("W", "notifyBoundDevice FAILED mac=[redacted] attempt=#$attempt")
            }
        }
    }
}
