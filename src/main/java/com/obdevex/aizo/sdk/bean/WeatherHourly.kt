package com.obdevex.aizo.sdk.bean

/**
 * 逐小时天气
 */
data class WeatherHourly(
    var timeMillis: Long,
    var weatherType: Int,
    var temp: Int
)
