package com.obdevex.aizo.help

import com.obdevex.aizo.ble.callback.ConnectCallback
import java.util.UUID

class ConnectCallbackForwarder(private val help: WatchHelp) : ConnectCallback {

    override fun connect() {
        help.notifyConnection(1)
    }

    /**
     * Clears SDK initialization and reports connection state 0 before fanning out.
     */
    override fun connectError(throwable: Throwable, code: Int) {
        help.setSdkInitialized(false)
        help.notifyConnection(0)
        runCatching {
            // runCatching wraps the whole loop, so one throwing listener silently skips every
            // later listener.
            for (i in 0 until help.connectCallbacks.size) {
                help.connectCallbacks[i].connectError(throwable, code)
            }
        }
    }

    override fun deviceSendData(deviceUUID: UUID, data: ByteArray) {
        // The data reaches help first, tagged with connectDevice rather than the given UUID.
        help.notifyReceiveDeviceData(help.getConnectDevice(), data)
        runCatching {
            for (i in 0 until help.connectCallbacks.size) {
                help.connectCallbacks[i].deviceSendData(deviceUUID, data)
            }
        }
    }

    override fun disconnect() {
        help.setSdkInitialized(false)
        help.notifyConnection(0)
        runCatching {
            for (i in 0 until help.connectCallbacks.size) {
                help.connectCallbacks[i].disconnect()
            }
        }
    }

    override fun onCharacteristicWrite(uuid: UUID, success: Boolean) {
        runCatching {
            for (i in 0 until help.connectCallbacks.size) {
                help.connectCallbacks[i].onCharacteristicWrite(uuid, success)
            }
        }
    }
}
