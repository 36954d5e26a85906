/*
 * One sport session with totals and with heart rate, pace, speed and cadence summaries;
 * sportDetails stays null until a detail list is assigned, so readers must check it before use.
 */
package com.obdevex.ringsdk.bean

class SportRecord {
    var device: String = ""
    var date: Long = 0L
    var sportId: Long = 0L
    var sportType: Int = 0
    var startTime: Long = 0L
    var duration: Long = 0L
    var calorie: Float = 0f
    var steps: Long = 0L
    var distance: Float = 0f
    var avgHr: Int = 0
    var maxHr: Int = 0
    var minHr: Int = 0
    var avgPace: Int = 0
    var maxPace: Int = 0
    var minPace: Int = 0
    var avgSpeed: Float = 0f
    var avgCadence: Int = 0
    var sportDetails: MutableList<SportDetail>? = null

    /**
     * One time-stamped sample within the session.
     */
    class SportDetail {
        var time: Long = 0L
        var hr: Int = 0
        var step: Int = 0
        var calorie: Float = 0f
        var dist: Float = 0f
        var pace: Int = 0
        var speed: Float = 0f
        var cadence: Int = 0
    }
}
