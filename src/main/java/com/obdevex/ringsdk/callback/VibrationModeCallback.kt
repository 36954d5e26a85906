/*
 * Delivers vibration modes; the list may be null, so check it.
 */
package com.obdevex.ringsdk.callback

import com.obdevex.ringsdk.bean.VibrationModeBean

fun interface VibrationModeCallback {
    fun result(vibrationModes: MutableList<VibrationModeBean>?)
}
