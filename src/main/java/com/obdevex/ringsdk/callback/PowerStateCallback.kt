/*
 * Single-method callback delivering one PowerState value.
 */
package com.obdevex.ringsdk.callback

import com.obdevex.ringsdk.battery.PowerState

fun interface PowerStateCallback {
    fun result(bean: PowerState)
}
