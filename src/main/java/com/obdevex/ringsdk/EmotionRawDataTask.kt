package com.obdevex.ringsdk

import kotlinx.coroutines.CoroutineScope

/**
 * Has every registered callback receive an empty list on the main thread.
 */
internal suspend fun  CoroutineScope.emotionRawDataTask() {
    ServiceSdkCommandV2.runMain(::emotionRawDataEmpty)
}
