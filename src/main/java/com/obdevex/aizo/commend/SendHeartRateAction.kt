/*
 * Holds one heart rate reading with its millisecond time and immediate flag, passing all three
 * unchanged to the given callback.
 */
package com.obdevex.aizo.commend

import com.obdevex.aizo.sdk.callback.AizoHeartRateCallback

internal class SendHeartRateAction(
    private val timeMillis: Long,
    private val heartRate: Int,
    private val isImmediate: Boolean
) : (AizoHeartRateCallback) -> Unit {
    override fun invoke(callback: AizoHeartRateCallback) {
        callback.heartRate(timeMillis, heartRate, isImmediate)
    }
}
