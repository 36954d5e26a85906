/*
 * Date and time fields plus an offset string such as "+00:00". All numeric fields default to zero.
 */
package com.obdevex.aizo.bean

data class WeatherDate(
        val year: Int = 0,
        val month: Int = 0,
        val day: Int = 0,
        val hour: Int = 0,
        val min: Int = 0,
        val sec: Int = 0,
        val timeZone: String = "+00:00"
)
