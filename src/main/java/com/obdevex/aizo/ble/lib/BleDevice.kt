/*
 * Manages one GATT connection for BaseDevice. openLink calls connectGatt, and gattCallback walks
 * the set-up chain: connection state, service discovery, MTU request, then one CCCD write per
 * characteristic in notifyQueue, ending in linkUp. Any failing step goes through setupFailed,
 * which closes that handle and then retries, reports linkDown, or reports connectFailed.
 * bluetoothGatt is the one current handle; callbacks that arrive on any other handle only close
 * it.
 */
package com.obdevex.aizo.ble.lib

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.os.Build
import com.obdevex.aizo.base.AizoProvider
import com.obdevex.aizo.ble.ext.alogB
import com.obdevex.aizo.ext.macToDevice
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * A BLE link over Android's GATT API. connect() connects, discovers the services, checks that
 * serviceUuid is there, requests mtu, enables notifications on notifyUuid and on each of
 * notifyUuids that can notify or indicate, and then reports connect(). A failed connection is
 * tried connectTimes times in all before connectError() is reported with the GATT status.
 */
@SuppressLint("MissingPermission")
class BleDevice(
    mac: String,
    private val device: BluetoothDevice?,
    private val mtu: Int,
    private val connectTimes: Int,
    reconnect: Boolean,
    reconnectDelay: Int,
    private val serviceUuid: UUID,
    private val notifyUuid: UUID,
    private val notifyUuids: List<UUID>
) : BaseDevice(mac, reconnect, reconnectDelay) {

    /**
     * Written by connect and disconnect callers, and read on the GATT callback thread.
     */
    @Volatile
    var bluetoothGatt: BluetoothGatt? = null
        private set
    /**
     * Counts failed set-ups. With connectTimes 3, the first and second failures reopen the link
     * and the third reports connectFailed. It is reset on linkUp and after that report.
     */
    private var attempt = 0
    /**
     * Android GATT runs one operation at a time, so notifications are enabled one by one, each
     * started after the previous descriptor write completes.
     */
    private val notifyQueue = ConcurrentLinkedQueue<BluetoothGattCharacteristic>()

    override fun openLink() {
        try {
            // A null device falls back to mac.macToDevice(); if that also gives null, gatt is null
            // and the failure is reported below.
            val gatt = (device ?: mac.macToDevice())
                ?.connectGatt(AizoProvider.getContext(), false, gattCallback, BluetoothDevice.TRANSPORT_LE)
            bluetoothGatt = gatt
            if (gatt == null) connectFailed(IllegalStateException("connectGatt failed: $mac"), BluetoothGatt.GATT_FAILURE)
        } catch (e: Throwable) {
            connectFailed(e, BluetoothGatt.GATT_FAILURE)
        }
    }

    override fun closeLink() {
        // The field is cleared first, so late callbacks for this handle fail the check in
        // onConnectionStateChange and are ignored.
        bluetoothGatt?.let {
            bluetoothGatt = null
            it.disconnect()
            it.close()
        }
    }

    /** Checks a pending (re)connect: starts it now unless the link is up or coming up. */
    fun toCheckReconnect() {
        // connect() itself returns early when the link is up or coming up, and it cancels any
        // scheduled reconnect.
        connect()
    }

    /**
     * Holds the combined listeners of a pending read; null when no read is pending.
     */
    @Volatile
    private var rssiListener: ((Int?) -> Unit)? = null

    /** Reads the link's RSSI: [listener] gets it, or null when the link is down or the read fails. */
    fun readRssi(listener: (Int?) -> Unit) {
        val gatt = bluetoothGatt
        val pending = rssiListener
        // If A is waiting and B calls, the stored listener becomes "A then B", and one result
        // answers both.
        val listeners: (Int?) -> Unit = if (pending == null) listener else { rssi -> pending(rssi); listener(rssi) }
        rssiListener = listeners
        // A read already pending on a live link answers this caller too.
        if (pending != null && gatt != null && isConnect()) return
        // When the link is down or the read cannot start, every waiting listener gets null.
        if (gatt == null || !isConnect() || !gatt.readRemoteRssi()) {
            rssiListener = null
            listeners(null)
        }
    }

    fun requestConnectionPriority() {
        bluetoothGatt?.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
    }

    /** Ends the link set-up with a failure: the link is closed and retried or reported. */
    private fun setupFailed(gatt: BluetoothGatt, status: Int) {
        // Taken before clearing state, so a lost live link can be told apart from a failed set-up.
        val up = isConnect()
        if (gatt == bluetoothGatt) bluetoothGatt = null
        gatt.disconnect()
        gatt.close()
        when {
            // linkDown lets BaseDevice schedule its automatic reconnect; attempt is left
            // unchanged.
            up -> linkDown()
            // Retries stop when disconnect() has set stopped.
            ++attempt < connectTimes && !stopped -> openLink()
            else -> {
                attempt = 0
                connectFailed(IllegalStateException("BLE connect failed, status=$status"), status)
            }
        }
    }

    private fun enableNextNotify(gatt: BluetoothGatt) {
        val ch = notifyQueue.poll()
        // An empty queue means every notification is enabled, so set-up is complete.
        if (ch == null) {
            attempt = 0
            linkUp()
            return
        }
        val descriptor = ch.getDescriptor(CCCD)
        // A characteristic that refuses enabling or has no CCCD is skipped rather than failing
        // set-up.
        if (!gatt.setCharacteristicNotification(ch, true) || descriptor == null) {
            enableNextNotify(gatt)
            return
        }
        // When both properties are set, notify is chosen over indicate.
        val value = if (ch.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) {
            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        } else {
            BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
        }
        // From API 33, writeDescriptor returns a status code; earlier versions return a boolean
        // after setValue.
        val started = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.writeDescriptor(descriptor, value) == BluetoothStatusCodes.SUCCESS
        } else {
            @Suppress("DEPRECATION")
            descriptor.setValue(value) && gatt.writeDescriptor(descriptor)
        }
        // Once a write starts, onDescriptorWrite continues the chain.
        if (!started) setupFailed(gatt, BluetoothGatt.GATT_FAILURE)
    }

    private val gattCallback = object : BluetoothGattCallback() {

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            alogB("$mac status=$status newState=$newState", "onConnectionStateChange")
            if (gatt != bluetoothGatt) {
                gatt.close()
                return
            }
            // A clean connect moves on to discovery. A disconnect or error status, whether during
            // set-up or on a live link, goes to setupFailed.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                if (!gatt.discoverServices()) setupFailed(gatt, BluetoothGatt.GATT_FAILURE)
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                setupFailed(gatt, status)
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            val service = gatt.getService(serviceUuid)
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                // A missing service with a success status is reported as GATT_FAILURE.
                setupFailed(gatt, if (status != BluetoothGatt.GATT_SUCCESS) status else BluetoothGatt.GATT_FAILURE)
                return
            }
            // Leftovers from an earlier attempt are dropped. distinct ensures notifyUuid is
            // enabled only once, even if it also appears in notifyUuids.
            notifyQueue.clear()
            (listOf(notifyUuid) + notifyUuids).distinct().mapNotNullTo(notifyQueue) { uuid ->
                service.getCharacteristic(uuid)?.takeIf {
                    it.properties and (BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                }
            }
            // If the MTU request cannot be sent, set-up goes straight to notifications; otherwise
            // onMtuChanged continues it.
            if (!gatt.requestMtu(mtu)) enableNextNotify(gatt)
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            alogB("$mac mtu=$mtu status=$status", "onMtuChanged")
            // The MTU status is not checked. On a live link, a later MTU change does not restart
            // set-up.
            if (!isConnect()) enableNextNotify(gatt)
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // Descriptor writes on a live link are not part of set-up.
            if (isConnect()) return
            if (status == BluetoothGatt.GATT_SUCCESS) enableNextNotify(gatt) else setupFailed(gatt, status)
        }

        // API 33+: the platform calls this one only (we do not call super).
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            received(characteristic.uuid, value)
        }

        // Before API 33 the platform calls this one only.
        @Deprecated("Deprecated in API 33")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            @Suppress("DEPRECATION")
            characteristic.value?.let { received(characteristic.uuid, it) }
        }

        override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) {
            // A result with no listener waiting is ignored.
            val listener = rssiListener ?: return
            rssiListener = null
            listener(if (status == BluetoothGatt.GATT_SUCCESS) rssi else null)
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            // deliver catches each listener's exception, so one failing listener does not stop the
            // rest.
            deliver { it.onCharacteristicWrite(characteristic.uuid, status == BluetoothGatt.GATT_SUCCESS) }
        }
    }

    private fun received(uuid: UUID, value: ByteArray) {
        // Each delivery gets its own copy, since the platform may reuse the characteristic's value
        // for the next notification.
        val data = value.copyOf()
        deliver { it.deviceSendData(uuid, data) }
    }

    companion object {
        /**
         * The standard Client Characteristic Configuration Descriptor, 0x2902.
         */
        private val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
