/*
 * Single-method callback delivering one DeviceSmartTouchMode value.
 */
package com.obdevex.ringsdk.callback

import com.obdevex.ringsdk.bean.DeviceSmartTouchMode

fun interface DeviceSmartTouchModeCallback {
    fun deviceSmartTouch(bean: DeviceSmartTouchMode)
}
