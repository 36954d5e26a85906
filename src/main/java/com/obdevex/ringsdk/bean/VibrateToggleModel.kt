/*
 * Pairs a vibration type with its integer status.
 */
package com.obdevex.ringsdk.bean

data class VibrateToggleModel(val type: Int, val status: Int)
