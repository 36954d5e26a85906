/*
 * Function object that reports a failed emotion analysis to a callback, with code 500, the
 * exception's message and no data.
 */
package com.obdevex.ringsdk

import com.obdevex.ringsdk.bean.EmotionBaseModel
import com.obdevex.ringsdk.callback.EmotionResultCallback

internal class EmotionFailureResult(
    private val callback: EmotionResultCallback,
    private val e: Exception
) : () -> Unit {
    override fun invoke() {
        callback.onResult(EmotionBaseModel("Emotion analysis failed: ${e.message}", 500, null))
    }
}
