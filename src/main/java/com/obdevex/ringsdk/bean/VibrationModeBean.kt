/*
 * One vibration mode: number, times, duration and interval, all integers.
 */
package com.obdevex.ringsdk.bean

data class VibrationModeBean(
    val modeNo: Int,
    val times: Int,
    val duration: Int,
    val interval: Int,
)
