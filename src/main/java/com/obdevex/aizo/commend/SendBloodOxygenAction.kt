/*
 * Holds one blood oxygen reading with its millisecond time and immediate flag, and hands all three
 * unchanged to whichever callback invokes it.
 */
package com.obdevex.aizo.commend

import com.obdevex.aizo.sdk.callback.AizoBloodOxygenCallback

internal class SendBloodOxygenAction(
    private val timeMillis: Long,
    private val bloodOxygen: Int,
    private val isImmediate: Boolean
) : (AizoBloodOxygenCallback) -> Unit {
    override fun invoke(callback: AizoBloodOxygenCallback) {
        callback.bloodOxygen(timeMillis, bloodOxygen, isImmediate)
    }
}
