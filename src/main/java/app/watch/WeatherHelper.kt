/*
 * Pushes weather data to a connected watch: live conditions, hourly and daily forecasts, and air
 * quality. Each method converts its input with an extension function into one or more packets and
 * sends them in order through btCommand. No reply is checked. When the link is down, every method
 * returns without sending anything.
 */
package app.watch

import com.obdevex.aizo.commend.AizoBtCommend
import com.obdevex.aizo.ext.dailyToBleListArray
import com.obdevex.aizo.ext.hourlyToBleListArray
import com.obdevex.aizo.ext.toBleArray
import com.obdevex.aizo.help.BaseBeHelp
import com.obdevex.aizo.sdk.bean.AirQuality
import com.obdevex.aizo.sdk.bean.WeatherDaily
import com.obdevex.aizo.sdk.bean.WeatherHourly
import com.obdevex.aizo.sdk.bean.WeatherLive

/**
 * 天气帮助类
 *
 */
class WeatherHelper(val btCommand: AizoBtCommend) : BaseBeHelp(btCommand) {

    /**
     * 发送实时天气
     *
     */
    fun sendWeatherLive(weatherLive: WeatherLive) {
        if (!btCommand.isConnect) return
        btCommand.requestHex(weatherLive.toBleArray())
    }

    /**
     * 发送逐小时天气
     *
     */
    fun sendHourlyWeather(hourlyList: List<WeatherHourly>) {
        if (!btCommand.isConnect) return
        val hourlyToBleListArray = hourlyList.hourlyToBleListArray()
        // Each converted packet goes out as its own request, in list order. An empty converted
        // list sends nothing.
        hourlyToBleListArray.forEach { btCommand.requestHex(it) }
    }

    /**
     * 设置天气预报
     *
     */
    fun sendDailyWeather(dailyList: List<WeatherDaily>) {
        if (!btCommand.isConnect) return
        val toBleListArray = dailyList.dailyToBleListArray()
        // As with the hourly forecast, each packet is sent separately and replies are ignored, so
        // a failed packet does not stop the rest.
        toBleListArray.forEach { btCommand.requestHex(it) }
    }

    /**
     * 发送空气质量
     *
     */
    fun sendAirQuality(airQuality: AirQuality) {
        if (!btCommand.isConnect) return
        btCommand.requestHex(airQuality.toBleArray())
    }

}
