/*
 * Pairs a finished emotion result with its callback as a no-argument function; invoking it
 * delivers the result unchanged.
 */
package com.obdevex.ringsdk

import com.obdevex.ringsdk.bean.EmotionBaseModel
import com.obdevex.ringsdk.callback.EmotionResultCallback

internal class EmotionResultDelivery(
    private val callback: EmotionResultCallback,
    private val result: EmotionBaseModel
) : () -> Unit {
    override fun invoke() {
        callback.onResult(result)
    }
}
