package com.obdevex.aizo.ble.callback

/**
 * Told of every automatic reconnect attempt.
 */
interface ReconnectCallback {
    fun reconnect()
}
