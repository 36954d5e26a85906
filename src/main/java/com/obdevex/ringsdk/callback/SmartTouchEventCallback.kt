/*
 * Delivers a batch of smart-touch events in one call.
 */
package com.obdevex.ringsdk.callback

import com.obdevex.ringsdk.bean.SmartTouchEventModel

fun interface SmartTouchEventCallback {
    fun onSmartTouchEvent(values: List<SmartTouchEventModel>)
}
