package com.obdevex.ringsdk.bean

/** code 1 = ok. */
data class VoiceRecordResultBean(
    val code: Int,
    val message: String = "",
)
