/*
 * Turns a watch operation's Boolean callback into a single coroutine resume, with any failure
 * reported as false.
 */
package com.obdevex.aizo.help

import com.jieli.jl_rcsp.interfaces.watch.OnWatchOpCallback
import com.jieli.jl_rcsp.model.base.BaseError
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

class BooleanResumeCallback(
    private val resumed: Ref.BooleanRef,
    private val continuation: CancellableContinuation<Boolean>
) : OnWatchOpCallback<Boolean> {

    override fun onSuccess(result: Boolean) {
        // The shared flag blocks a second resume if both callbacks fire or one repeats, since
        // resuming a continuation twice throws.
        if (!resumed.element) {
            resumed.element = true
            continuation.resume(result)
        }
    }

    override fun onFailed(error: BaseError?) {
        if (!resumed.element) {
            resumed.element = true
            continuation.resume(false)
        }
    }
}
