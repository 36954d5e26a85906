/*
 * Holds one pressure reading with its millisecond time and immediate flag, passing all three
 * unchanged to the given callback.
 */
package com.obdevex.aizo.commend

import com.obdevex.aizo.sdk.callback.AizoPressureCallback

internal class SendPressureAction(
    private val timeMillis: Long,
    private val pressure: Int,
    private val isImmediate: Boolean
) : (AizoPressureCallback) -> Unit {
    override fun invoke(callback: AizoPressureCallback) {
        callback.pressure(timeMillis, pressure, isImmediate)
    }
}
