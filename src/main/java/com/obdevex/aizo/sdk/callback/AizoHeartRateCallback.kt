/*
 * Callback for a heart rate value with its time and isImmediate flag.
 */
package com.obdevex.aizo.sdk.callback

interface AizoHeartRateCallback {
    fun heartRate(timeMillis: Long, heartRate: Int, isImmediate: Boolean)
}
