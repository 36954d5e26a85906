package com.obdevex.aizo.sdk.bean

/**
 * 天气预报（按天）
 */
data class WeatherDaily(
    var timeMillis: Long,
    var weatherType: Int,
    var minTemp: Int,
    var maxTemp: Int
)
