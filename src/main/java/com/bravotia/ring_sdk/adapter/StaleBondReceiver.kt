/*
 * Watches bond state broadcasts for one ring address and reacts when that bond drops from bonded
 * to none. When that happens, it unregisters itself through the adapter and schedules a single
 * connect retry two seconds later on the main handler. The retry runs only if auto-reconnect is
 * still on, no newer connect attempt has started, and the adapter still holds the same connected
 * address; otherwise it just logs the skip.
 */
package com.bravotia.ring_sdk.adapter

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

internal class StaleBondReceiver(
    private val targetMac: String,
    private val adapter: AndroidRingSDKAdapter,
) : BroadcastReceiver() {

    @SuppressLint("MissingPermission")
    override fun onReceive(context: Context?, intent: Intent?) {
        intent ?: return
        val state = intent.getIntExtra(
            BluetoothDevice.EXTRA_BOND_STATE,
            BluetoothDevice.BOND_NONE,
        )
        // Using -1 as the default keeps a missing previous state from matching BOND_BONDED.
        val prevState = intent.getIntExtra(
            BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE,
            -1,
        )
        // API 33 added the typed getParcelableExtra; older versions need the deprecated untyped
        // call.
        val device: BluetoothDevice? = if (Build.VERSION.SDK_INT >= 33) {
            intent.getParcelableExtra(
                BluetoothDevice.EXTRA_DEVICE,
                BluetoothDevice::class.java,
            )
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
        }
        if (device == null || device.address != targetMac) return
        // A bond dropping from bonded to none means the ring removed it.
        if (state == BluetoothDevice.BOND_NONE &&
            prevState == BluetoothDevice.BOND_BONDED
        ) {
            adapter.nativeLog(
                "W",
                "staleBondReceiver: bond auto-removed for [redacted] (stale LTK rejected), scheduling fast retry in 2s",
            )
            adapter.unregisterStaleBondReceiver()
            // This is captured now so the delayed check can tell whether a newer connect attempt
            // started in the meantime.
            val retryAttempt = adapter.connectAttempt
            val retryMac = targetMac
            adapter.mainHandler.postDelayed({
                if (
                    adapter.autoReconnectEnabled &&
                    adapter.connectAttempt == retryAttempt &&
                    adapter.connectedMac == retryMac
                ) {
                    adapter.nativeLog("I", "staleBondReceiver: retrying connect([redacted]) after bond removal")
                    adapter.connect(retryMac)
                } else {
                    adapter.nativeLog("D", "staleBondReceiver: skip retry (autoReconnect=" + adapter.autoReconnectEnabled + " connectedMac=[redacted])")
                }
            }, 2_000L)
        }
    }
}
