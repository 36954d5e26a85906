package com.obdevex.aizo.sdk.bean

/**
 * 运动详情记录
 */
data class SportDetail(
    var timeMillis: Long = 0,
    var heartRate: Int = 0,
    var step: Int = 0
)
