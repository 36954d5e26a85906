/*
 * Per-type vibration alert thresholds, each high and low limit with its own toggle.
 */
package com.obdevex.ringsdk.bean

data class VibrateWainingModel(
    val type: Int,
    val tooHighToggle: Int,
    val tooHighValue: Int,
    val tooLowToggle: Int,
    val tooLowValue: Int,
)
