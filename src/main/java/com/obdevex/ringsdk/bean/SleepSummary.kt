/*
 * Sleep session totals like SleepRecord but without the stage detail list; all fields are mutable
 * and default to zero or empty.
 */
package com.obdevex.ringsdk.bean

class SleepSummary {
    var device: String = ""
    var measureType: Int = 0
    var sleepId: Long = 0L
    var startTime: Long = 0L
    var endTime: Long = 0L
    var totalDuration: Int = 0
    var date: Long = 0L
    var sleepType: Int = 0
    var deepDuration: Int = 0
    var lightDuration: Int = 0
    var awakeDuration: Int = 0
    var remDuration: Int = 0
    var awakeTimes: Int = 0
}
