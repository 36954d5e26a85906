package com.obdevex.aizo.ext

import com.obdevex.aizo.sdk.bean.AirQuality
import com.obdevex.aizo.sdk.bean.WeatherDaily
import com.obdevex.aizo.sdk.bean.WeatherHourly
import com.obdevex.aizo.sdk.bean.WeatherLive
import com.obdevex.aizo.util.AizoComUtil

/*
 * Weather frames, sent in answer to the device's requests 31 01 / 31 02 / 31 03 / 31 11, so with
 * keys 71 01 (live), 71 02 (hourly), 71 03 (daily), 71 11 (air quality). Temperatures are signed
 * bytes (°C); time = 6 bytes as AizoComUtil.getTimeByte.
 *   71 01 time type temp min max humidity
 *   71 11 time aqi(2) level pm10(2) pm2.5(2)
 *   71 02 count, count × [time type temp]            (at most RECORDS a frame)
 *   71 03 count, count × [time type min max]
 */

private const val RECORDS = 24

fun WeatherLive.toBleArray(): ByteArray = listOf(
    byteArrayOf(0x71, 0x01), AizoComUtil.getTimeByte(updateTime),
    byteArrayOf(weatherType.toByte(), temp.toByte(), minTemp.toByte(), maxTemp.toByte(), humidity.toByte())
).appendToBytes()

fun AirQuality.toBleArray(): ByteArray = listOf(
    byteArrayOf(0x71, 0x11), AizoComUtil.getTimeByte(updateTime),
    aqi.toByteBig(2), level.toByteBig(1), pm10.toByteBig(2), pm2p5.toByteBig(2)
).appendToBytes()

fun List<WeatherHourly>.hourlyToBleListArray(): List<ByteArray> = frames(0x02) {
    listOf(AizoComUtil.getTimeByte(it.timeMillis), byteArrayOf(it.weatherType.toByte(), it.temp.toByte()))
}

fun List<WeatherDaily>.dailyToBleListArray(): List<ByteArray> = frames(0x03) {
    listOf(AizoComUtil.getTimeByte(it.timeMillis), byteArrayOf(it.weatherType.toByte(), it.minTemp.toByte(), it.maxTemp.toByte()))
}

private fun <T> List<T>.frames(key: Int, record: (T) -> List<ByteArray>): List<ByteArray> =
    chunked(RECORDS).map { part ->
        (listOf(byteArrayOf(0x71, key.toByte(), part.size.toByte())) + part.flatMap(record)).appendToBytes()
    }
