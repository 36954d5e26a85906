/*
 * Delivers the whole emotion reply, code and list together.
 */
package com.obdevex.ringsdk.callback

import com.obdevex.ringsdk.bean.EmotionBaseModel

fun interface EmotionResultCallback {
    fun onResult(result: EmotionBaseModel)
}
