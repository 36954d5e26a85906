/*
 * Receives step count, float kcal and integer distance in one call.
 */
package com.obdevex.ringsdk.callback

fun interface StepDataCallback {
    fun onStepDataCallback(step: Int, kcal: Float, distance: Int)
}
