/*
 * Callback with no arguments, invoked when a reset is reported.
 */
package com.obdevex.aizo.sdk.callback

interface AizoResetCallback {
    fun reset()
}
