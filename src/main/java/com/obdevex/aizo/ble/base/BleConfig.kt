package com.obdevex.aizo.ble.base

/**
 * Settings of the BLE library.
 */
object BleConfig {
    /** Folder the log files are written to. */
    var logcatPath: String = ""
        private set

    fun setLogcatPath(path: String) {
        logcatPath = path
    }
}
