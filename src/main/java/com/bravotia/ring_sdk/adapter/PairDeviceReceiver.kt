/*
 * Listens for Bluetooth bond-state broadcasts for one MAC address and settles a pairing request
 * once. A BooleanRef shared with the creator marks the request finished, so later broadcasts are
 * ignored. Whichever branch finishes first cancels the timeout runnable, unregisters this receiver
 * and posts the result to the adapter's main handler.
 */
package com.bravotia.ring_sdk.adapter

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlin.Result
import kotlin.jvm.internal.Ref

internal class PairDeviceReceiver(
    private val mac: String,
    private val adapter: AndroidRingSDKAdapter,
    private val finished: Ref.BooleanRef,
    private val timeoutRunnable: Runnable,
    private val completion: (Result<Boolean>) -> Unit,
) : BroadcastReceiver() {
    override fun onReceive(
        context: Context?,
        intent: Intent?,
    ) {
        // A missing intent or a missing extra reads as BOND_NONE, which the branch below treats as
        // a failure.
        val newState = intent?.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE)
            ?: BluetoothDevice.BOND_NONE
        val device = intent?.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
        // Broadcasts for other devices, or without a device extra, are ignored; the comparison is
        // exact, so the MAC's letter case must match.
        if (device?.address != mac) return

        when (newState) {
            BluetoothDevice.BOND_BONDING -> {
                adapter.nativeLog("I", "pairDevice: bonding in progress, mac=[redacted]")
            }
            BluetoothDevice.BOND_BONDED -> {
                if (finished.element) return
                finished.element = true
                // 配对确认成功，取消超时
                adapter.mainHandler.removeCallbacks(timeoutRunnable)
                val deviceName =
                    try {
                        // Reading the name can throw SecurityException when Bluetooth permission
                        // is missing; the empty name then skips saving the paired device.
                        device.name.orEmpty()
                    } catch (_: SecurityException) {
                        ""
                    }
                if (deviceName.isNotEmpty()) {
                    // 将设备名写入持久化存储
                    adapter.savePairedDevice(mac, deviceName)
                    adapter.nativeLog("I", "pairDevice: bonded successfully, mac=[redacted] name=[redacted]")
                } else {
                    adapter.nativeLog("I", "pairDevice: bonded successfully, mac=[redacted] name=(empty)")
                }
                try {
                    // Unregistering throws if this receiver is not registered, and the exception
                    // is swallowed so completion is still posted.
                    adapter.appContext?.unregisterReceiver(this)
                } catch (_: Exception) {}
                adapter.mainHandler.post { completion(Result.success(true)) }
            }
            BluetoothDevice.BOND_NONE -> {
                if (finished.element) return
                finished.element = true
                // 配对失败，取消超时
                adapter.mainHandler.removeCallbacks(timeoutRunnable)
                adapter.nativeLog("W", "pairDevice: bonding failed, mac=[redacted]")
                try {
                    adapter.appContext?.unregisterReceiver(this)
                } catch (_: Exception) {}
                adapter.mainHandler.post {
                    completion(Result.failure(Exception("Pairing failed")))
                }
            }
        }
    }
}
