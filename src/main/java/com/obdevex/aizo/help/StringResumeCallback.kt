/*
 * Resumes a coroutine once with a watch operation's string result, and maps failure to null.
 */
package com.obdevex.aizo.help

import com.jieli.jl_rcsp.interfaces.watch.OnWatchOpCallback
import com.jieli.jl_rcsp.model.base.BaseError
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

class StringResumeCallback(
    private val resumed: Ref.BooleanRef,
    private val continuation: CancellableContinuation<String?>
) : OnWatchOpCallback<String> {

    override fun onSuccess(result: String?) {
        if (!resumed.element) {
            resumed.element = true
            // The continuation type is nullable, so a null success and a failure both reach the
            // caller as null.
            continuation.resume(result)
        }
    }

    override fun onFailed(error: BaseError?) {
        if (!resumed.element) {
            resumed.element = true
            continuation.resume(null)
        }
    }
}
