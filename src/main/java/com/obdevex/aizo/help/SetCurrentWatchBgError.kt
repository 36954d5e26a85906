/*
 * Reports a failure to the file-progress listener through onStop, with the DialThrowable's
 * errorCode when it is one and 199 for any other throwable.
 */
package com.obdevex.aizo.help

import com.jieli.jl_fatfs.interfaces.OnFatFileProgressListener

internal class SetCurrentWatchBgError(
    private val listener: OnFatFileProgressListener,
) : (Throwable) -> Unit {
    fun reportError(it: Throwable) {
        if (it is DialThrowable) {
            this.listener.onStop(it.errorCode)
        } else {
            this.listener.onStop(199)
        }
    }

    override fun invoke(it: Throwable) {
        reportError(it)
    }
}
