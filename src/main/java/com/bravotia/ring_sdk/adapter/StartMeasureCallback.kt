/*
 * Completes the once-guard with the first measurement result that applies to the requested type,
 * as a map holding the success flag, type, value and time. Type 1 reads heart rate, 2 blood
 * oxygen, 6 body temperature and 9 stress; any other type reports 0.0. A failed result is accepted
 * whatever its type.
 */
package com.bravotia.ring_sdk.adapter

import com.obdevex.ringsdk.measure.MeasureResult
import com.obdevex.ringsdk.measure.MeasureResultCallback
import com.bravotia.ring_sdk.utils.OnceGuard

internal class StartMeasureCallback(
    private val guard: OnceGuard<Result<Map<String, Any?>>>,
    private val type: Int,
) : MeasureResultCallback {

    override fun measureResult(bean: MeasureResult) {
        if (guard.isCompleted) return
        // A successful result of another measurement type is not ours.
        if (bean.getResult() && bean.getType() != type) return
        val measurementResult = when (bean.getType()) {
            1 -> bean.getHeartrate().toDouble()
            2 -> bean.getBloodoxygen().toDouble()
            6 -> bean.getBodytemp().toDouble()
            9 -> bean.getStress().toDouble()
            else -> 0.0
        }
        val map = mapOf<String, Any?>(
            "success" to bean.getResult(),
            "measureType" to bean.getType(),
            "measurementResult" to measurementResult,
            "measurementTime" to bean.getTime(),
        )
        guard.call(Result.success(map))
    }
}
