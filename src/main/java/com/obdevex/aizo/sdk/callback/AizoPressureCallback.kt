/*
 * Callback for a pressure value with its time and isImmediate flag.
 */
package com.obdevex.aizo.sdk.callback

interface AizoPressureCallback {
    fun pressure(timeMillis: Long, pressure: Int, isImmediate: Boolean)
}
