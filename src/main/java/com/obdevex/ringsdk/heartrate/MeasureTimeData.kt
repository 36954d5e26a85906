package com.obdevex.ringsdk.heartrate

/** Health measuring interval in minutes. */
data class MeasureTimeData(
    val currentInterval: Int,
    val defaultInterval: Int,
    val intervalList: List<Int>?,
)
