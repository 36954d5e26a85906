package com.obdevex.aizo.sdk.bean

/**
 * 睡眠汇总，时长单位为分钟
 */
data class SleepTotal(
    var timeId: Long = 0,
    var type: Int = 0,
    var mac: String = "",
    var deepSleep: Int = 0,
    var lightSleep: Int = 0,
    var awake: Int = 0,
    var eyeMovement: Int = 0,
    var year: Int = 0,
    var month: Int = 0,
    var day: Int = 0,
    var awakeTimes: Int = 0,
    var sleepAllTime: Int = 0,
    var startTimeMillis: Long = 0,
    var endTimeMillis: Long = 0
)
