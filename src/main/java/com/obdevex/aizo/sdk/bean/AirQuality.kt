/*
 * Holds one air-quality reading. By default, updateTime is the creation time in epoch
 * milliseconds.
 */
package com.obdevex.aizo.sdk.bean

data class AirQuality(

    var aqi: Int,//空气质量指数
    var level: Int,
    var pm10: Int,
    var pm2p5: Int,

    val updateTime:Long = System.currentTimeMillis(), //时间

    //空气质量指数描述
    var category:String? =null,
    //主污染符描述
    var primaryPollutant :String? = null

    )
