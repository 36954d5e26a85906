/*
 * Single-method callback delivering a MeasureStatus; works as a lambda.
 */
package com.obdevex.ringsdk.measure

fun interface MeasureStatusCallback {
    fun result(status: MeasureStatus)
}
