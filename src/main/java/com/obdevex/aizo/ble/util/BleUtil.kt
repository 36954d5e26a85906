/*
 * Tells whether the calling thread's Looper is the main Looper.
 */
package com.obdevex.aizo.ble.util

import android.os.Looper

object BleUtil {
    fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()
}
