package com.obdevex.aizo.sdk.bean

/**
 * 服药提醒，remindTime 为当天分钟数（最多5个）
 */
data class MedicationRemind(
    var mac: String = "",
    var remianId: Int = 0,
    var remindTime: IntArray? = null,
    var cycle: Int = 0,
    var medicationName: String = "",
    var status: Int = 0
)
