/*
 * Pairs hr and hrv Int values with an address and measureTime; each defaults to empty or zero.
 */
package com.obdevex.ringsdk.bean.data

data class HeartRate(
    var address: String = "",
    var measureTime: Long = 0,
    var hr: Int = 0,
    var hrv: Int = 0
)
