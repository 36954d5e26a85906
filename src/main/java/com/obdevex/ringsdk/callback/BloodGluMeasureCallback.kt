package com.obdevex.ringsdk.callback

import com.obdevex.ringsdk.bean.RiskLevel

/** onStart: 1 started, else the failure code; onError: code and message of a failed step. */
interface BloodGluMeasureCallback {
    fun onStart(code: Int)
    fun onMeasureProgress(progress: Int)
    fun onProcessData()
    fun onResult(riskLevel: RiskLevel)
    fun onError(code: Int, message: String)
}
