/*
 * Single-method callback delivering one DeviceWorkingState value.
 */
package com.obdevex.ringsdk.callback

import com.obdevex.ringsdk.bean.device.DeviceWorkingState

fun interface DeviceWorkingStateCallback {
    fun result(bean: DeviceWorkingState)
}
