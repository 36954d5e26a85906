package com.obdevex.aizo.sdk.bean

/**
 * 久坐提醒，startTime / endTime 为当天分钟数
 */
data class SitRemind(
    var mac: String = "",
    var startTime: Int = 0,
    var endTime: Int = 0,
    var isNotDisturb: Boolean = false,
    var isOpen: Boolean = false
)
