/*
 * Callback for a blood oxygen value with its time and isImmediate flag.
 */
package com.obdevex.aizo.sdk.callback

interface AizoBloodOxygenCallback {
    fun bloodOxygen(timeMillis: Long, bloodOxygen: Int, isImmediate: Boolean)
}
