/*
 * Runs a firmware update over a second GATT connection to the current ring. The steps are chained
 * through GATT callbacks: connect, then discover services, then enable TX notifications by writing
 * the CCCD, then request the MTU. After that, ApolloPkgUtil receives the file, the connection and
 * the RX characteristic. From then on, write completions and TX notifications are forwarded to
 * ApolloPkgUtil. A one-shot listener closes the connection and reports the final result on the
 * main thread. otaGatt holds the latest session, so a new startOta first closes the previous one.
 */
package com.obdevex.ringsdk.ota

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import com.blankj.utilcode.util.Utils
import com.obdevex.ringsdk.be.BaseManager
import com.obdevex.ringsdk.be.currentMac
import com.obdevex.ringsdk.callback.DeviceOtaResultCallback
import com.obdevex.ringsdk.ext.logIx
import com.obdevex.ringsdk.ota.apollo_model.ApolloPkgUtil
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 固件 OTA: 对已连接的戒指另开一个 GATT 连接, 经 AMOTA 服务(写 RX, 通知 TX)由 ApolloPkgUtil 发送升级包
 */
object OtaManager : BaseManager() {

    private val AMOTA_SERVICE = UUID.fromString("00002760-08c2-11e1-9073-0e8ac72e1001")
    private val AMOTA_RX = UUID.fromString("00002760-08c2-11e1-9073-0e8ac72e0001")
    private val AMOTA_TX = UUID.fromString("00002760-08c2-11e1-9073-0e8ac72e0002")
    /**
     * This is the standard Client Characteristic Configuration descriptor, written to turn on
     * notifications.
     */
    private val CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    /**
     * Only requested; the MTU actually granted in onMtuChanged is what goes to ApolloPkgUtil.
     */
    private const val OTA_MTU = 247

    /**
     * This is the connection of the most recent session. closeGatt clears it only when it closes
     * that same object.
     */
    private var otaGatt: BluetoothGatt? = null

    /**
     * @param path 升级文件路径
     * @param callback onFail: 4 文件为空或不存在, 5 连接或发送失败
     */
    fun startOta(path: String, callback: DeviceOtaResultCallback) {
        val file = File(path)
        val mac = currentMac
        // A missing or empty file, or no bound ring, fails at once with code 4, and no connection
        // is attempted.
        if (!file.isFile || file.length() == 0L || mac.isNullOrEmpty()) {
            "OTA文件无效或未绑定设备, path=$path".logIx("startOta")
            runMain { callback.onFail(4) }
            return
        }
        // compareAndSet makes the first terminal event win, so the connection closes once and only
        // one of onFail or onSuccess reaches the caller. For example, the disconnect that follows
        // a successful update would call onError(5), and that call is dropped.
        val finished = AtomicBoolean(false)
        var sessionGatt: BluetoothGatt? = null
        val listener = object : OtaListener {
            override fun onError(code: Int) {
                if (finished.compareAndSet(false, true)) {
                    closeGatt(sessionGatt)
                    runMain { callback.onFail(code) }
                }
            }

            override fun otaSuccess() {
                if (finished.compareAndSet(false, true)) {
                    closeGatt(sessionGatt)
                    runMain { callback.onSuccess() }
                }
            }

            override fun onProgress(percent: Int) {
                // Progress that arrives after a terminal event is not forwarded.
                if (!finished.get()) {
                    runMain { callback.onProgress(percent) }
                }
            }
        }
        // Closes any earlier session before a new connection is opened.
        closeGatt(otaGatt)
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
        // autoConnect is false, so this is a direct connection attempt.
        sessionGatt = device.connectGatt(Utils.getApp(), false, object : BluetoothGattCallback() {
            override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    gatt.discoverServices()
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    listener.onError(5)
                }
            }

            override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                val tx = gatt.getService(AMOTA_SERVICE)?.getCharacteristic(AMOTA_TX)
                val cccd = tx?.getDescriptor(CCCD)
                // A failed discovery, or a missing service, TX characteristic or descriptor, ends
                // the session with code 5.
                if (status != BluetoothGatt.GATT_SUCCESS || cccd == null) {
                    "设备没有AMOTA服务".logIx("startOta")
                    listener.onError(5)
                    return
                }
                // The local switch and the descriptor write are both needed to receive
                // notifications. The next step waits for onDescriptorWrite.
                gatt.setCharacteristicNotification(tx, true)
                cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                gatt.writeDescriptor(cccd)
            }

            override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
                // The MTU request waits for the descriptor write to complete, because Android's
                // BluetoothGatt runs one operation at a time. The write status is not examined.
                gatt.requestMtu(OTA_MTU)
            }

            override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
                // RX is looked up again at this point. Without it, the transfer cannot start.
                val rx = gatt.getService(AMOTA_SERVICE)?.getCharacteristic(AMOTA_RX)
                if (rx == null) {
                    listener.onError(5)
                    return
                }
                ApolloPkgUtil.init(file, listener, gatt, rx, mtu)
            }

            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                // Every write completion, successful or not, releases ApolloPkgUtil's write
                // semaphore.
                ApolloPkgUtil.releaseWriteSemaphore()
            }

            @Deprecated("Deprecated in Java")
            override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
                // Only notifications from TX are treated as command responses.
                if (characteristic.uuid == AMOTA_TX) {
                    characteristic.value?.let { ApolloPkgUtil.otaCmdResponse(it) }
                }
            }
        })
        // This is stored after connectGatt returns. A later startOta then closes this session.
        otaGatt = sessionGatt
    }

    private fun closeGatt(gatt: BluetoothGatt?) {
        // Disconnects first, then closes to release the client. A null argument does nothing.
        gatt?.disconnect()
        gatt?.close()
        // The identity check keeps an older session's cleanup from dropping the reference to a
        // newer one.
        if (otaGatt === gatt) {
            otaGatt = null
        }
    }
}
