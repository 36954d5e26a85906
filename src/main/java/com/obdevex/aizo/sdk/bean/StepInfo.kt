package com.obdevex.aizo.sdk.bean

/**
 * 计步数据
 */
data class StepInfo(
    var timeMillis: Long = 0,
    var step: Int = 0
)
