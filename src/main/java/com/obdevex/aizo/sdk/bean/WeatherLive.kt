package com.obdevex.aizo.sdk.bean

/**
 * 实时天气，温度单位摄氏度
 */
data class WeatherLive(
    var weatherType: Int,
    var temp: Int,
    var minTemp: Int,
    var maxTemp: Int,
    var humidity: Int,
    val updateTime: Long = System.currentTimeMillis()
)
