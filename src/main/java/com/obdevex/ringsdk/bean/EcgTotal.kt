/*
 * Immutable summary of one ECG record: identifiers, timing, frequency, leads, result and average.
 */
package com.obdevex.ringsdk.bean

data class EcgTotal(
    val mac: String,
    val eId: Long,
    val starttime: Long,
    val duration: Long,
    val frequency: Int,
    val leads: Int,
    val result: Int,
    val avghr: Int,
)
