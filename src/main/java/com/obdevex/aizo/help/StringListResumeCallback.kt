/*
 * Resumes a coroutine once with a list of strings from a watch operation, so the caller never
 * receives null or an error.
 */
package com.obdevex.aizo.help

import com.jieli.jl_rcsp.interfaces.watch.OnWatchOpCallback
import com.jieli.jl_rcsp.model.base.BaseError
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

class StringListResumeCallback(
    private val resumed: Ref.BooleanRef,
    private val continuation: CancellableContinuation<List<String>>
) : OnWatchOpCallback<List<String>> {

    override fun onSuccess(result: List<String>?) {
        if (!resumed.element) {
            resumed.element = true
            // A null result and any failure both become an empty list, so callers cannot tell them
            // apart from a genuinely empty result.
            continuation.resume(result ?: arrayListOf())
        }
    }

    override fun onFailed(error: BaseError?) {
        if (!resumed.element) {
            resumed.element = true
            continuation.resume(arrayListOf())
        }
    }
}
