/*
 * Dial sending listener: progress updates, success, or an error with a code.
 */
package com.obdevex.aizo.sdk.callback

interface SendDialListener {
    fun error(throwable: Throwable, state: Int)

    fun progress(progress: Int)

    fun success()
}
