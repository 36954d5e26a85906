/*
 * Reads the touch event report switch state from DeviceManager inside runIo, suspends until it
 * arrives, then passes it to callback.result.
 */
package com.obdevex.ringsdk

import com.obdevex.ringsdk.be.DeviceManager
import com.obdevex.ringsdk.callback.ICallback
import com.obdevex.aizo.ble.util.Ktx.runIo

suspend fun runTouchEventReportSwitch(callback: ICallback) {
    val result = runIo {
        DeviceManager.getTouchEventReportSwitch()
    }.await()
    callback.result(result)
}
