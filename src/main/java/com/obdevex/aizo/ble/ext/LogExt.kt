package com.obdevex.aizo.ble.ext

import android.util.Log
import com.obdevex.aizo.ble.util.AizoLog

/*
 * Receiver forms of the library log calls ("text".alogB(), value.alogB("tag"), e.alog()). The
 * receiver is Comparable (strings, numbers, booleans) so that a plain alogB("text") inside a class
 * resolves to the top-level form in AlogExt.kt instead of logging the enclosing object.
 */

internal const val BLE_TAG = "aizo_ble"

/** Logs the exception's stack trace. */
fun Throwable?.alog() {
    if (this != null) AizoLog.log(BLE_TAG, this)
}

/** Bluetooth-data log. */
fun Comparable<*>?.alogB(tag: String? = null) = AizoLog.log(Log.DEBUG, BLE_TAG, line(this, tag))

/** Info log. */
fun Comparable<*>?.alogI(tag: String? = null) = AizoLog.log(Log.INFO, BLE_TAG, line(this, tag))

/** Error log. */
fun Comparable<*>?.alogE(tag: String? = null) = AizoLog.log(Log.ERROR, BLE_TAG, line(this, tag))

internal fun line(msg: Any?, tag: String?): String = if (tag.isNullOrEmpty()) "$msg" else "$tag: $msg"
