package com.obdevex.aizo.ble.callback

/**
 * Receives log lines.
 */
interface LogListener {
    fun log(log: String)
}
