package com.obdevex.ringsdk.util

/**
 * Prints each value with the UTC flag on and off so the two zone conversions can be compared side
 * by side.
 */
fun main() {

    println("Timestamp=1772518550000, UTC time=${TimeUtil.getTimeStr24(1772518550000, true)}, " +
            "Default time=${TimeUtil.getTimeStr24(1772518550000)}")
    println("UTC Time=20260303061550, UTC timestamp=${TimeUtil.getTimeInMillis24("20260303061550", true)}, " +
            "Default timestamp=${TimeUtil.getTimeInMillis24("20260303061550")}")
    println("Beijing Time=20260303141550, UTC timestamp=${TimeUtil.getTimeInMillis24("20260303141550", true)}, " +
            "Default timestamp=${TimeUtil.getTimeInMillis24("20260303141550")}")
}
