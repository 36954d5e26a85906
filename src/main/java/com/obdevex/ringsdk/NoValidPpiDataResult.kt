/*
 * Function object that reports to the callback, with code 400 and no data, that no valid PPI raw
 * data was available for emotion analysis.
 */
package com.obdevex.ringsdk

import com.obdevex.ringsdk.bean.EmotionBaseModel
import com.obdevex.ringsdk.callback.EmotionResultCallback

internal class NoValidPpiDataResult(
    private val callback: EmotionResultCallback
) : () -> Unit {
    override fun invoke() {
        callback.onResult(
            EmotionBaseModel(
                "No valid emotion raw data (PPI sum >= 20000 ms)",
                400,
                null
            )
        )
    }
}
