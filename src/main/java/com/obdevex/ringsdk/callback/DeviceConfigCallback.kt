/*
 * Single-method callback that delivers one DeviceConfig value.
 */
package com.obdevex.ringsdk.callback

import com.obdevex.ringsdk.be.DeviceConfig

fun interface DeviceConfigCallback {
    fun result(bean: DeviceConfig)
}
