/*
 * Queries VibrateManager for the vibrate toggle of the given type inside runIo, then reports it
 * through callback.onVibrateToggle.
 */
package com.obdevex.ringsdk

import com.obdevex.ringsdk.callback.VibrateToggleCallback
import com.obdevex.ringsdk.vibrate.VibrateManager
import com.obdevex.aizo.ble.util.Ktx.runIo

suspend fun runVibrateToggle(callback: VibrateToggleCallback, type: Int) {
    val vibrateToggle = runIo {
        VibrateManager.query(type)
    }.await()
    // This runs after await, in the caller's coroutine context.
    callback.onVibrateToggle(vibrateToggle)
}
