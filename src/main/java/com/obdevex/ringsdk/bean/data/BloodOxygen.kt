/*
 * One bo reading tied to an address and measureTime, defaulting to empty or zero.
 */
package com.obdevex.ringsdk.bean.data

data class BloodOxygen(
    var address: String = "",
    var measureTime: Long = 0,
    var bo: Int = 0
)
