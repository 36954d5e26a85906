package com.obdevex.aizo.sdk.callback

/**
 * weatherClass: 1 实时天气，2 逐小时天气，3 天气预报，4 空气质量
 */
interface AizoWeatherCallback {
    fun needWeather(weatherClass: Int)
}
