/*
 * Holds an emergency's millisecond time and type, passing both unchanged to the given callback.
 */
package com.obdevex.aizo.commend

import com.obdevex.aizo.sdk.callback.AizoEmergencyCallback

internal class SendEmergencyAction(
    private val timeMillis: Long,
    private val type: Int
) : (AizoEmergencyCallback) -> Unit {
    override fun invoke(callback: AizoEmergencyCallback) {
        callback.emergency(timeMillis, type)
    }
}
