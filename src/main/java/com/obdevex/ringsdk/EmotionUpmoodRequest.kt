/*
 * Calls the Upmood emotion API with the PPI request list and turns a null response into an
 * IllegalStateException reporting a timeout.
 */
package com.obdevex.ringsdk

import com.obdevex.ringsdk.bean.EmotionBaseModel
import com.obdevex.ringsdk.bean.data.PpiMeasureDataUpmoodRequestBean
import com.obdevex.ringsdk.emotion.EmotionHttp

internal suspend fun requestUpmood(
    upmoodRequestList: List<PpiMeasureDataUpmoodRequestBean>
): EmotionBaseModel = EmotionHttp.requestEmotionApi_Upmood(upmoodRequestList)
    ?: throw IllegalStateException("Emotion analysis timed out")
