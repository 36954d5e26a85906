/*
 * A callable that hands a StepInfo, fixed at construction and possibly null, to an
 * AizoStepCallback's step method.
 */
package com.obdevex.aizo.commend

import com.obdevex.aizo.sdk.bean.StepInfo
import com.obdevex.aizo.sdk.callback.AizoStepCallback

class AizoBtCommendSendStepData1 (
    val stepInfo: StepInfo?
) : Function1<AizoStepCallback, Unit> {
    override fun invoke(it: AizoStepCallback) {
        it.step(stepInfo)
    }
}
