/*
 * One health reading; unlike HealthDataBean, step is a Long, and calorie and distance are floats.
 */
package com.obdevex.ringsdk.bean

class HealthRecord {
    var device: String = ""
    var date: Long = 0L
    var time: Long = 0L
    var hr: Int = 0
    var hrv: Int = 0
    var bo: Int = 0
    var temp: Float = 0f
    var envtp: Float = 0f
    var step: Long = 0L
    var calorie: Float = 0f
    var distance: Float = 0f
}
