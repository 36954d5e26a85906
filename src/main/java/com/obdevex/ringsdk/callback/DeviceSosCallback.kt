/*
 * Single-method callback delivering one DeviceSos value per call.
 */
package com.obdevex.ringsdk.callback

import com.obdevex.ringsdk.sos.DeviceSos

fun interface DeviceSosCallback {
    fun result(bean: DeviceSos)
}
