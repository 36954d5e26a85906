/*
 * One raw sleep point with time, mode and flag, tied to a sleep id.
 */
package com.obdevex.ringsdk.bean

class SleepRaw {
    var time: Long = 0L
    var mode: Int = 0
    var flag: Int = 0
    var sleepId: Long = 0L
    var date: Long = 0L
}
