package com.obdevex.aizo.ble.util

import android.util.Log

/**
 * Logger of the BLE library. Lines go to the listener when one is set, else to Logcat; nothing
 * is logged unless debug is on.
 */
object AizoLog {
    var debug: Boolean = false
        private set
    private var logListener: ((tag: String, msg: String) -> Unit)? = null

    fun setDebug(debug: Boolean) {
        this.debug = debug
    }

    fun setLogListener(listener: ((tag: String, msg: String) -> Unit)?) {
        logListener = listener
    }

    fun log(priority: Int, tag: String, msg: String) {
        if (!debug) return
        val listener = logListener
        if (listener != null) listener(tag, msg) else Log.println(priority, tag, msg)
    }

    fun log(tag: String, e: Throwable) {
        log(Log.ERROR, tag, Log.getStackTraceString(e))
    }
}
