/*
 * Callback for a step reading; the StepInfo passed in may be null.
 */
package com.obdevex.aizo.sdk.callback

import com.obdevex.aizo.sdk.bean.StepInfo

interface AizoStepCallback {
    fun step(stepInfo: StepInfo?)
}
