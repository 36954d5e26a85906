/*
 * Captures a battery percentage so it can later be delivered to any AizoBatteryCallback passed in.
 */
package com.obdevex.aizo.commend

import com.obdevex.aizo.sdk.callback.AizoBatteryCallback

internal class SendBatteryAction(private val batteryPercentage: Int) : (AizoBatteryCallback) -> Unit {
    override fun invoke(callback: AizoBatteryCallback) {
        callback.battery(batteryPercentage)
    }
}
