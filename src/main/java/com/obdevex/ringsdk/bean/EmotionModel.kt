/*
 * One emotion record for a device: its time, date and four integer scores.
 */
package com.obdevex.ringsdk.bean

data class EmotionModel(
    val deviceMac: String,
    val time: Long,
    val dateStr: Long,
    val stress: Int,
    val feeling: Int,
    val mood: Int,
    val fatigueValue: Int,
)
