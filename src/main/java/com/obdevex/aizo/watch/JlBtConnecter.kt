/*
 * Keeps one SppDevice for a watch reached by MAC address and relays its connection events to
 * registered ConnectCallback listeners. connect checks the address, reuses the current device when
 * the MAC matches ignoring case, and otherwise disconnects it and builds a new SppDevice with the
 * Jl_SPP config. It then attaches the shared lazy forwarder and connects. reConnect,
 * pause/continue and sendDataToDevice act on whichever device is current, and do nothing or return
 * false when there is none.
 */
package com.obdevex.aizo.watch

import android.bluetooth.BluetoothDevice
import com.obdevex.aizo.base.AizoBeConfig
import com.obdevex.aizo.ble.callback.ConnectCallback
import com.obdevex.aizo.ble.ext.alogE
import com.obdevex.aizo.ble.lib.SppDevice
import com.obdevex.aizo.commend.AizoBtCommend
import com.obdevex.aizo.ext.macToDevice
import com.obdevex.aizo.ext.toHex
import java.util.UUID

/**
 * @title 手表 SPP 连接器
 */
object JlBtConnecter {
    /**
     * Replaced only by connect with a different MAC; disconnect does not set it back to null.
     */
    private var sppDevice: SppDevice? = null
    /**
     * Set before the reuse check, so it follows the latest command even when the existing link is
     * reused.
     */
    var connectDevice: BluetoothDevice? = null
        private set
    internal val callbackList = mutableListOf<ConnectCallback>()
    var commend: AizoBtCommend? = null
        private set
    private var isConnect = false

    /**
     * @param aizoBtCommend 连接命令（含手表地址）
     */
    fun connect(aizoBtCommend: AizoBtCommend) {
        // Rejects null, blank or colon-free addresses and leaves all state untouched, so "AABBCC"
        // returns here while a colon-separated address continues.
        if (aizoBtCommend.mac.isNullOrBlank() || !aizoBtCommend.mac.contains(":")) {
            return
        }
        commend = aizoBtCommend

        connectDevice = aizoBtCommend.mac.macToDevice()

        // 同一设备：复用已有连接
        if (sppDevice?.mac.equals(aizoBtCommend.mac, ignoreCase = true)) {
            sppDevice?.addCallback(mConnectCallBack)
            sppDevice?.connect()
            return
        }
        // The old device's link is ended before the reference is replaced.
        disconnect()
        sppDevice = null
        // The reconnect flag comes straight from the command.
        sppDevice =
            SppDevice(
                aizoBtCommend.mac,
                connectDevice,
                AizoBeConfig.Jl_SPP,
                4096,
                aizoBtCommend.reconnect, 15
            )
        sppDevice?.run {
            addCallback(mConnectCallBack)
            connect()
        }
    }


    fun disconnect() {
        sppDevice?.disconnect()
    }

    fun reConnect() {
        // Returns early when already connected, so a live link is not reopened.
        if (sppDevice?.isConnect() == true) {
            return
        }
        sppDevice?.connect()
    }

    fun isConnect() = sppDevice?.isConnect() ?: false

    fun pauseReconnect() {
        sppDevice?.pauseReconnect()
    }

    fun continueReconnect() {
        sppDevice?.continueReconnect()
    }


    /**
     * A single lazy forwarder is attached to every SppDevice. Each event goes to the listeners in
     * index order. Because runCatching wraps the whole loop, one listener that throws stops the
     * loop, and later listeners miss that event.
     */
    private val mConnectCallBack by lazy {
        object : ConnectCallback {

            override fun connect() {
                runCatching {
                    for (i in 0 until callbackList.size) {
                        callbackList.get(i).connect()
                    }
                }
            }

            override fun connectError(throwable: Throwable, state: Int) {
                runCatching {
                    for (i in 0 until callbackList.size) {
                        callbackList.get(i).connectError(throwable, state)
                    }
                }
            }

            override fun disconnect() {
                runCatching {
                    for (i in 0 until callbackList.size) {
                        callbackList.get(i).disconnect()
                    }
                }
            }

            override fun deviceSendData(uuid: UUID, data: ByteArray) {
                runCatching {
                    for (i in 0 until callbackList.size) {
                        callbackList.get(i).deviceSendData(uuid, data)
                    }
                }
            }

            override fun onCharacteristicWrite(uuid: UUID, isSuccess: Boolean) {
                runCatching {
                    for (i in 0 until callbackList.size) {
                        callbackList.get(i).onCharacteristicWrite(uuid, isSuccess)
                    }
                }
            }

        }
    }

    /**
     * Duplicate registrations are ignored, so a listener gets each event once.
     */
    fun addCallback(callback: ConnectCallback) {
        if (!callbackList.contains(callback)) {
            callbackList.add(callback)
        }
    }

    fun removeCallback(callback: ConnectCallback) {
        if (callbackList.contains(callback)) {
            callbackList.remove(callback)
        }
    }

    /**
     * Clears the local listeners and also asks the current device to drop its callbacks.
     */
    fun cleanCallback() {
        if (callbackList.isNotEmpty()) {
            callbackList.clear()
        }
        sppDevice?.cleanCallback()
    }

    /**
     * Returns false when sppDevice or its outputStream is null, because nothing is written.
     */
    fun sendDataToDevice(data: ByteArray?): Boolean {
        try {
            val out = sppDevice?.outputStream ?: return false
            out.write(data)
            return true
        } catch (e: Throwable) {
            alogE("${e.message} hex:${data?.toHex()}", "spp传输失败")
            return false
        }
    }

}
