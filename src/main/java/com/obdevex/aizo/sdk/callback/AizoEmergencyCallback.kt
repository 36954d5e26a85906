/*
 * Callback for an emergency event, reported with its time and type.
 */
package com.obdevex.aizo.sdk.callback

interface AizoEmergencyCallback {
    fun emergency(timeMillis: Long, type: Int)
}
