/*
 * Turns the SDK's list of vibration modes into a list of maps for the guard, one map per mode with
 * its times, duration and interval.
 */
package com.bravotia.ring_sdk.adapter

import com.obdevex.ringsdk.bean.VibrationModeBean
import com.obdevex.ringsdk.callback.VibrationModeCallback
import com.bravotia.ring_sdk.utils.OnceGuard
import kotlin.Result

internal class VibrationConfigCallback(
    private val guard: OnceGuard<Result<List<Map<String, Any?>>>>,
) : VibrationModeCallback {
    override fun result(vibrationModes: MutableList<VibrationModeBean>?) {
        // A null list becomes an empty success rather than a failure, and modeNo is sent under
        // both the index and modeNo keys.
        val payload = (vibrationModes ?: emptyList()).map { item ->
            mapOf(
                "index" to item.modeNo,
                "modeNo" to item.modeNo,
                "times" to item.times,
                "duration" to item.duration,
                "interval" to item.interval,
            ) as Map<String, Any>
        }
        guard.call(Result.success(payload))
    }
}
