package com.obdevex.aizo.sdk.bean

/**
 * 饮水提醒，startTime / endTime 为当天分钟数
 */
data class DrinkRemind(
    var mac: String = "",
    var startTime: Int = 0,
    var endTime: Int = 0,
    var isNotDisturb: Boolean = false,
    var isOpen: Boolean = false
)
