/*
 * Reports the touch sleep switch as a boolean: true only for status 1, and false for any other
 * code, errors included.
 */
package com.bravotia.ring_sdk.adapter

import com.obdevex.ringsdk.callback.ICallback
import com.bravotia.ring_sdk.utils.OnceGuard
import kotlin.Result

internal class TouchSleepStatusCallback(
    private val guard: OnceGuard<Result<Boolean>>,
) : ICallback {
    override fun result(status: Int) {
        // status: 1 = 开启
        guard.call(Result.success(status == 1))
    }
}
