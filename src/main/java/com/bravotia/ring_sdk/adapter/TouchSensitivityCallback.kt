/*
 * Translates the SDK's touch-sensitivity status code into the string fast or slow for the guard.
 */
package com.bravotia.ring_sdk.adapter

import com.obdevex.ringsdk.callback.ICallback
import com.bravotia.ring_sdk.utils.OnceGuard
import kotlin.Result

internal class TouchSensitivityCallback(
    private val guard: OnceGuard<Result<String>>,
) : ICallback {
    override fun result(status: Int) {
        // status: 1 = fast, 2 = slow
        val sensitivity = when (status) {
            1 -> "fast"
            2 -> "slow"
            else -> "unknown"
        }
        guard.call(Result.success(sensitivity))
    }
}
