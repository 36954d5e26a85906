/*
 * Adapts a string-returning watch operation callback to a coroutine continuation, sharing a
 * BooleanRef so that the first callback alone resumes it.
 */
package com.obdevex.aizo.help

import com.jieli.jl_rcsp.interfaces.watch.OnWatchOpCallback
import com.jieli.jl_rcsp.model.base.BaseError
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

// Resumes the continuation only once; failures resume with an empty string.
internal class StringCallback(
    private val resumed: Ref.BooleanRef,
    private val continuation: CancellableContinuation<String>,
) : OnWatchOpCallback<String> {
    override fun onSuccess(t: String?) {
        // Both callbacks check and set the same flag, so a second callback is ignored instead of
        // resuming twice, which would throw.
        if (!this.resumed.element) {
            this.resumed.element = true
            val value = t.orEmpty()
            // A literal "null" in any case, for example "NULL", maps to "", matching the result
            // for a null t.
            val finalValue =
                if (value.equals("null", ignoreCase = true)) {
                    ""
                } else {
                    value
                }
            this.continuation.resume(finalValue)
        }
    }

    override fun onFailed(error: BaseError?) {
        if (!this.resumed.element) {
            this.resumed.element = true
            this.continuation.resume("")
        }
    }
}
