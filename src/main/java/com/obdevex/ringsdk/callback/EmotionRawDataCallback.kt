/*
 * Delivers a batch of raw PPI emotion records in one call.
 */
package com.obdevex.ringsdk.callback

import com.obdevex.ringsdk.bean.EmotionRawData

fun interface EmotionRawDataCallback {
    fun onEmotions(list: List<EmotionRawData>)
}
