/*
 * Pairs a list of integer samples with their timestamp, stored as text.
 */
package com.obdevex.ringsdk.bean

data class PPGdata(
    val ppg: List<Int> = ArrayList(),
    val timestamp: String
)
