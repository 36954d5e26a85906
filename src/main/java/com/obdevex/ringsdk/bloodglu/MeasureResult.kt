/*
 * Runs bloodGluProcess with the helper's settings; mBloodGLuCallback must be non-null.
 */
package com.obdevex.ringsdk.bloodglu

internal suspend fun BloodGluHelper.measureResult() = bloodGluProcess(
    isFasting,
    within2HrsMeal,
    startTime,
    mBloodGLuCallback!!
)
