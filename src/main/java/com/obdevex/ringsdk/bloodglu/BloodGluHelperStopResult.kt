/*
 * Calling the object suspends on helper.stopMeasure and returns its result.
 */
package com.obdevex.ringsdk.bloodglu

internal class BloodGluHelperStopResult(
    private val helper: BloodGluHelper,
) {

    suspend operator fun invoke() = helper.stopMeasure()
}
