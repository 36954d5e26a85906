/*
 * Turns a failure into a stop call on the file-progress listener: a DialThrowable passes its own
 * error code, and any other throwable stops with 199.
 */
package com.obdevex.aizo.help

import com.jieli.jl_fatfs.interfaces.OnFatFileProgressListener

internal class OpCallBackOnException(private val listener: OnFatFileProgressListener) :
    (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        reportError(throwable)
    }

    fun reportError(e: Throwable) {
        (e as? DialThrowable)?.let { error ->
            listener.onStop(error.errorCode)
        } ?: listener.onStop(199)
    }
}
