package com.obdevex.ringsdk

import com.obdevex.aizo.ble.util.Ktx.runIo
import kotlinx.coroutines.CoroutineScope

/**
 * Runs emotionRawDataSend on an IO coroutine and suspends until it finishes.
 */
internal suspend fun CoroutineScope.emotionRawDataSync(
    date: Long,
    lastMeasureId: Long,
) {
    runIo{
        emotionRawDataSend(date, lastMeasureId)
    }.await()
}
