package com.obdevex.ringsdk.bean

/** Blood glucose risk analysis request body (PPG upload). */
data class BSRiskAnalysisRequest(
    val fasting: Boolean,
    val within2HrsMeal: Boolean,
    val start: String,
    val end: String,
    val deviceId: String,
    val nBit: Int,
    val ppgData: MutableList<PPGdata>,
)
