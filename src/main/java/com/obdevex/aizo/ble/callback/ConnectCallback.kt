package com.obdevex.aizo.ble.callback

import java.util.UUID

/**
 * Link events of a BleDevice / SppDevice.
 */
interface ConnectCallback {
    /** The link is up: services found, MTU set and notifications enabled (BLE), or the socket open (SPP). */
    fun connect()

    /** A connection attempt failed; state is the GATT status (-1 on SPP). */
    fun connectError(throwable: Throwable, state: Int)

    /** Data notified by the device (BLE) or read from the socket (SPP). */
    fun deviceSendData(uuid: UUID, data: ByteArray)

    /** The link is down, whether lost or closed by disconnect(). */
    fun disconnect()

    /** A characteristic write has completed. */
    fun onCharacteristicWrite(uuid: UUID, isSuccess: Boolean)
}
