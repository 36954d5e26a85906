package com.obdevex.ringsdk

import com.obdevex.aizo.ble.util.Ktx.runIo
import kotlinx.coroutines.CoroutineScope

/**
 * Runs syncDailyHealthData on an IO coroutine and waits for it to return.
 */
internal suspend fun CoroutineScope.healthDataSyncTask(timeDate: Long) {
    runIo {
        syncDailyHealthData(timeDate)
    }.await()
}
