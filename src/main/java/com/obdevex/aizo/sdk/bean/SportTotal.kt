package com.obdevex.aizo.sdk.bean

/**
 * 运动汇总
 */
data class SportTotal(
    var mac: String = "",
    var sportType: Int = 0,
    var startTimeMillis: Long = 0,
    var endTimeMillis: Long = 0
)
