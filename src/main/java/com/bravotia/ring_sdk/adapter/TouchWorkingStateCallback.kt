/*
 * Translates the touch working-state code into awake or sleep for the guard.
 */
package com.bravotia.ring_sdk.adapter

import com.obdevex.ringsdk.callback.ICallback
import com.bravotia.ring_sdk.utils.OnceGuard
import kotlin.Result

internal class TouchWorkingStateCallback(
    private val guard: OnceGuard<Result<String>>,
) : ICallback {
    override fun result(status: Int) {
        // status: 0 = 唤醒, 1 = 休眠
        val state = when (status) {
            0 -> "awake"
            1 -> "sleep"
            else -> "unknown"
        }
        guard.call(Result.success(state))
    }
}
