/*
 * Single-method callback receiving parsed measuring intervals; works as a lambda.
 */
package com.obdevex.ringsdk.heartrate

fun interface MeasureTimeCallback {
    fun measureTime(bean: MeasureTimeData)
}
