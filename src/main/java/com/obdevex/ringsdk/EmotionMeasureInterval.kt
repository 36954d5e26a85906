/*
 * Reads the emotion measurement interval on an IO coroutine, then hands it to the callback.
 */
package com.obdevex.ringsdk

import com.obdevex.ringsdk.callback.ICallback
import com.obdevex.aizo.ble.util.Ktx.runIo
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.emotionMeasureInterval(
    callback: ICallback
) {
    val interval = runIo {
        measureIntervalResult()
    }.await()

    callback.result(interval)
}
