/*
 * Single-method callback delivering a MeasureResult; works as a lambda.
 */
package com.obdevex.ringsdk.measure

fun interface MeasureResultCallback {
    fun measureResult(bean: MeasureResult)
}
