/*
 * Relays connection events from the BLE layer into WatchHelp state and to every registered
 * callback in help.connectCallbacks. Errors and disconnects first clear the SDK-initialized flag
 * and report status 0 before forwarding. Incoming data goes to WatchHelp together with the
 * currently connected device.
 */
package com.obdevex.aizo.help

import com.obdevex.aizo.ble.callback.ConnectCallback
import java.util.UUID

class ConnectCallbackForwarder(private val help: WatchHelp) : ConnectCallback {

    override fun connect() {
        // Unlike the other events, a successful connect only reports status 1 and is not forwarded
        // to the registered callbacks.
        help.notifyConnection(1)
    }

    override fun connectError(throwable: Throwable, code: Int) {
        help.setSdkInitialized(false)
        help.notifyConnection(0)
        forEachCallback { it.connectError(throwable, code) }
    }

    override fun deviceSendData(deviceUUID: UUID, data: ByteArray) {
        help.notifyReceiveDeviceData(help.getConnectDevice(), data)
        forEachCallback { it.deviceSendData(deviceUUID, data) }
    }

    override fun disconnect() {
        help.setSdkInitialized(false)
        help.notifyConnection(0)
        forEachCallback { it.disconnect() }
    }

    override fun onCharacteristicWrite(uuid: UUID, success: Boolean) {
        forEachCallback { it.onCharacteristicWrite(uuid, success) }
    }

    /**
     * Each listener runs in its own runCatching over a snapshot of the list, so one throwing or
     * self-removing listener does not skip later listeners.
     */
    private inline fun forEachCallback(action: (ConnectCallback) -> Unit) {
        for (callback in help.connectCallbacks.toList()) {
            runCatching { action(callback) }
        }
    }
}
