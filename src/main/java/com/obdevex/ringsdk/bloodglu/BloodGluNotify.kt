/*
 * Turns each blood glucose outcome into one fixed callback call and code, keeping the numbers in
 * one place. Measurement callbacks are nullable and skipped when null, while BCallback ones must
 * be given. The last two functions return lambdas instead of calling at once.
 */
package com.obdevex.ringsdk.bloodglu

import com.obdevex.ringsdk.bean.GetActxaJWTToken
import com.obdevex.ringsdk.bean.RiskLevel
import com.obdevex.ringsdk.callback.BCallback
import com.obdevex.ringsdk.callback.BloodGluMeasureCallback

/*
 * 血糖测量结果回调 (在主线程调用)
 * onStart: 1 已开始, 2 未授权, 3 需先创建用户, 4 启动无回复, 5 设备拒绝启动
 * onError: 1 查询当天风险等级异常, 2 PPG 数据不足, 3 PPG 上传失败, 4 风险分析失败
 */

internal fun notifyNotAuthorized(cb: BloodGluMeasureCallback?) {
    cb?.onStart(2)
}

internal fun notifyCreateUserFirst(cb: BloodGluMeasureCallback?) {
    cb?.onStart(3)
}

internal fun notifyStartFailed(cb: BloodGluMeasureCallback?) {
    cb?.onStart(4)
}

internal fun notifyStartOk(cb: BloodGluMeasureCallback?) {
    cb?.onStart(1)
}

internal fun notifyStartOther(cb: BloodGluMeasureCallback?) {
    cb?.onStart(5)
}

internal fun notifyMeasureResult(cb: BloodGluMeasureCallback?, riskLevel: RiskLevel) {
    cb?.onResult(riskLevel)
}

internal fun notifyStopped(cb: BCallback, stopResult: ByteArray?) {
    // Success means the stop step produced a reply; a null reply reports false.
    cb.result(stopResult != null)
}

internal fun notifyCurrentDayError(cb: BloodGluMeasureCallback?, e: Exception) {
    // Uses toString when the exception carries no message, so the reported text is never null.
    cb?.onError(1, e.message ?: e.toString())
}

internal fun notifyNoData(cb: BloodGluMeasureCallback?) {
    cb?.onError(2, "Not enough PPG data")
}

internal fun notifyUploadFailed(cb: BloodGluMeasureCallback?) {
    cb?.onError(3, "PPG upload failed")
}

internal fun notifyRiskFailed(cb: BloodGluMeasureCallback?) {
    cb?.onError(4, "Risk analysis failed")
}

/**
 * 创建血糖用户的结果: 拿到用户 token 即成功
 */
internal fun bloodGluResult(cb: BCallback, result: GetActxaJWTToken?): () -> Unit = {
    cb.result(result?.token != null)
}

/**
 * Reports failure only when the returned lambda runs, not when it is built.
 */
internal fun bloodGluNotAuthorized(cb: BCallback): () -> Unit = {
    cb.result(false)
}
