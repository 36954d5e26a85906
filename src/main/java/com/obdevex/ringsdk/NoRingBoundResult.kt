/*
 * Function object that tells the callback no ring is bound, using status code 403 and no data.
 */
package com.obdevex.ringsdk

import com.obdevex.ringsdk.bean.EmotionBaseModel
import com.obdevex.ringsdk.callback.EmotionResultCallback

internal class NoRingBoundResult(
    private val callback: EmotionResultCallback
) : () -> Unit {
    override fun invoke() {
        callback.onResult(EmotionBaseModel("No ring has been bound yet.", 403, null))
    }
}
