/*
 * Callback that receives the battery level as a percentage.
 */
package com.obdevex.aizo.sdk.callback

interface AizoBatteryCallback {
    fun battery(batteryPercentage: Int)
}
