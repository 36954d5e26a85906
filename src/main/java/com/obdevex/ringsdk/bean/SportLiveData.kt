package com.obdevex.ringsdk.bean

/** Live values of the running sport. */
data class SportLiveData(
    var sportType: Int = 0,
    var sportStatus: Int = 0,
    var time: Long = 0L,
    var duration: Long = 0L,
    var hr: Int = 0,
    var step: Int = 0,
    var calorie: Float = 0f,
    var dist: Float = 0f,
    var pace: Int = 0,
    var speed: Float = 0f,
    var cadence: Int = 0,
)
