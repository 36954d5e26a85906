/*
 * Maps the touch-event-report switch status to a boolean for the guard, turning status 2 into a
 * failure.
 */
package com.bravotia.ring_sdk.adapter

import com.obdevex.ringsdk.callback.ICallback
import com.bravotia.ring_sdk.utils.OnceGuard
import kotlin.Result

internal class TouchEventReportingCallback(
    private val guard: OnceGuard<Result<Boolean>>,
) : ICallback {
    override fun result(status: Int) {
        // status: 1 = 开启, 2 = 查询失败
        if (status == 2) {
            guard.call(Result.failure(Exception("getTouchEventReportSwitch failed")))
            return
        }
        // Every status other than 1 or 2, for example 0, reports false.
        guard.call(Result.success(status == 1))
    }
}
