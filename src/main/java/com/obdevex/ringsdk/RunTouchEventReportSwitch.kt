package com.obdevex.ringsdk

import com.obdevex.ringsdk.callback.ICallback
import com.brinobex.product.util.runIo

suspend fun runTouchEventReportSwitch(callback: ICallback) {
    val result = runIo {
        getTouchEventReportSwitchResult()
    }.await()
    // The callback runs only after the runIo result has been awaited, never before.
    callback.result(result)
}
