/*
 * Fetches the vibrate waining data for the given type from VibrateManager inside runIo, suspends
 * until it returns, then passes it to callback.onVibrateWainingData.
 */
package com.obdevex.ringsdk

import com.obdevex.ringsdk.callback.VibrateWainingDataCallback
import com.obdevex.ringsdk.vibrate.VibrateManager
import com.obdevex.aizo.ble.util.Ktx.runIo

suspend fun runVibrateWaining(callback: VibrateWainingDataCallback, type: Int) {
    val vibrateWaining = runIo {
        VibrateManager.getWaining(type)
    }.await()
    callback.onVibrateWainingData(vibrateWaining)
}
