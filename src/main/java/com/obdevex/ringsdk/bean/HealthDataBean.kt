package com.obdevex.ringsdk.bean

/** One daily health record (CC62 / raw-data type 1). */
data class HealthDataBean(
    var device: String = "",
    var date: Long = 0L,
    var time: Long = 0L,
    var hr: Int = 0,
    var hrv: Int = 0,
    var bo: Int = 0,
    var stress: Int = 0,
    var bpSystolic: Int = 0,
    var bpDiastolic: Int = 0,
    var distance: Int = 0,
    var calorie: Int = 0,
    var step: Int = 0,
    var envtp: Float = 0f,
    var temp: Float = 0f,
    var sos: Int = 0,
)
