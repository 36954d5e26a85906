/*
 * Delivers per-type vibration alert thresholds as one list.
 */
package com.obdevex.ringsdk.callback

import com.obdevex.ringsdk.bean.VibrateWainingModel

fun interface VibrateWainingDataCallback {
    fun onVibrateWainingData(list: List<VibrateWainingModel>)
}
