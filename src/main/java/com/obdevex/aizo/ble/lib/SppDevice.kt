package com.obdevex.aizo.ble.lib

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import com.obdevex.aizo.ble.ext.alog
import com.obdevex.aizo.ext.macToDevice
import java.io.OutputStream
import java.util.UUID
import kotlin.concurrent.thread

/**
 * A classic Bluetooth (RFCOMM) link. connect() opens the socket on a worker thread and reports
 * connect(); a reader thread then hands each read (up to mtu bytes) to deviceSendData(uuid, bytes).
 * The socket has no status codes: connectError() gets -1.
 */
@SuppressLint("MissingPermission")
class SppDevice(
    mac: String,
    private val device: BluetoothDevice?,
    private val uuid: UUID,
    private val mtu: Int,
    reconnect: Boolean,
    reconnectDelay: Int
) : BaseDevice(mac, reconnect, reconnectDelay) {

    @Volatile
    private var socket: BluetoothSocket? = null

    @Volatile
    var outputStream: OutputStream? = null
        private set

    override fun openLink() {
        thread(name = "spp-$mac") {
            val s = try {
                val dev = device ?: mac.macToDevice() ?: throw IllegalStateException("no device: $mac")
                dev.createRfcommSocketToServiceRecord(uuid).also {
                    socket = it
                    it.connect()
                }
            } catch (e: Throwable) {
                socket?.let { runCatching { it.close() } }
                socket = null
                if (connecting) connectFailed(e, -1)
                return@thread
            }
            if (socket !== s) return@thread // disconnect() was asked for meanwhile
            outputStream = s.outputStream
            linkUp()
            read(s)
        }
    }

    private fun read(s: BluetoothSocket) {
        val buffer = ByteArray(mtu)
        try {
            val input = s.inputStream
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                if (n > 0) {
                    val data = buffer.copyOf(n)
                    deliver { it.deviceSendData(uuid, data) }
                }
            }
        } catch (e: Throwable) {
            if (socket === s) alog(e)
        }
        if (socket === s) {
            closeLink()
            linkDown()
        }
    }

    override fun closeLink() {
        val s = socket ?: return
        socket = null
        outputStream = null
        runCatching { s.close() }
    }

    /** Checks a pending (re)connect: starts it now unless the link is up or coming up. */
    fun checkReconnect() {
        connect()
    }
}
