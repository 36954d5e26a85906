package com.obdevex.aizo.help

import com.jieli.jl_fatfs.interfaces.OnFatFileProgressListener

internal class ErrorReporter(private val listener: OnFatFileProgressListener) :
    (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        reportError(throwable)
    }

    /**
     * DialThrowable keeps its own stop code; any other throwable stops with 199.
     */
    private fun reportError(e: Throwable) {
        (e as? DialThrowable)?.let { error ->
            listener.onStop(error.errorCode)
        } ?: listener.onStop(199)
    }
}
