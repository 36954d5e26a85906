/*
 * One point in a sleep session: its time and stage mode.
 */
package com.obdevex.ringsdk.bean

class SleepStage {
    var time: Long = 0L
    var mode: Int = 0
}
