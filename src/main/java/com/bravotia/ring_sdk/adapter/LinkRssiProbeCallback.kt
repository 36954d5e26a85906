/*
 * Handles GATT events for the link RSSI probe connection. A connect stores the GATT in the adapter
 * and starts polling, a disconnect stops polling, and each successful RSSI read is emitted to the
 * adapter. Every event is dropped once the adapter's generation differs from the one this callback
 * was created with.
 */
package com.bravotia.ring_sdk.adapter

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothProfile

internal class LinkRssiProbeCallback(
    private val generation: Int,
    private val adapter: AndroidRingSDKAdapter,
) : BluetoothGattCallback() {

    @SuppressLint("MissingPermission")
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        if (generation != adapter.linkRssiGeneration) return
        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> {
                adapter.nativeLog("I", "link rssi probe: connected status=$status")
                // This is stored before polling starts because the polling runnable reads the GATT
                // from this field.
                adapter.linkRssiGatt = gatt
                adapter.startLinkRssiPolling(generation)
            }
            BluetoothProfile.STATE_DISCONNECTED -> {
                adapter.nativeLog("W", "link rssi probe: disconnected status=$status")
                adapter.stopLinkRssiPolling()
            }
        }
    }

    override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) {
        if (generation != adapter.linkRssiGeneration) return
        if (status == BluetoothGatt.GATT_SUCCESS) {
            adapter.emitLinkRssi(rssi)
        } else {
            adapter.nativeLog("D", "link rssi probe: read failed status=$status")
        }
    }
}
