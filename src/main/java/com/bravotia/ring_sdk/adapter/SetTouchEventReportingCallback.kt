/*
 * Maps the vendor's touch event reporting code to a boolean, where 1 means true, and completes the
 * once-guard.
 */
package com.bravotia.ring_sdk.adapter

import com.obdevex.ringsdk.callback.ICallback
import com.bravotia.ring_sdk.utils.OnceGuard

internal class SetTouchEventReportingCallback(private val guard: OnceGuard<Result<Boolean>>) :
    ICallback {
    override fun result(r: Int) = guard.call(Result.success(r == 1))
}
