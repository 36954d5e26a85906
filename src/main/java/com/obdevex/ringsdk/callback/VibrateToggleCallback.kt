/*
 * Delivers vibration toggles as one list per call.
 */
package com.obdevex.ringsdk.callback

import com.obdevex.ringsdk.bean.VibrateToggleModel

fun interface VibrateToggleCallback {
    fun onVibrateToggle(list: List<VibrateToggleModel>)
}
