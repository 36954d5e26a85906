/*
 * Systolic and diastolic Float values for an address at measureTime; fields default to empty or
 * zero.
 */
package com.obdevex.ringsdk.bean.data

data class BloodPressure(
    var address: String = "",
    var measureTime: Long = 0,
    var systolic: Float = 0f,
    var diastolic: Float = 0f
)
