/*
 * Tells each AizoWeatherCallback it is given which weather class is needed.
 */
package com.obdevex.aizo.commend

import com.obdevex.aizo.sdk.callback.AizoWeatherCallback

internal class NeedWeatherAction(private val weatherClass: Int) : (AizoWeatherCallback) -> Unit {
    override fun invoke(it: AizoWeatherCallback) {
        it.needWeather(weatherClass)
    }
}
