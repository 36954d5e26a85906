/*
 * Holds the smart-touch app switch and touch mode, both integers defaulting to zero.
 */
package com.obdevex.ringsdk.bean

data class DeviceSmartTouchMode(
    val touchAppSwitch: Int = 0,
    val touchMode: Int = 0,
)
