package com.obdevex.aizo.ble.ext

import android.util.Log
import com.obdevex.aizo.ble.util.AizoLog

/*
 * Plain forms of the library log calls: alogB("text"), alogB(value, "tag"), alog(e).
 */

fun alog(e: Throwable?) = e.alog()

fun alogB(msg: Any?, tag: String? = null) = AizoLog.log(Log.DEBUG, BLE_TAG, line(msg, tag))

fun alogI(msg: Any?, tag: String? = null) = AizoLog.log(Log.INFO, BLE_TAG, line(msg, tag))

fun alogE(msg: Any?, tag: String? = null) = AizoLog.log(Log.ERROR, BLE_TAG, line(msg, tag))
