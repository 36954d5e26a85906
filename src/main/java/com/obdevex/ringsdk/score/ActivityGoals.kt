package com.obdevex.ringsdk.score

/** Daily activity goals: steps, kcal, metres. */
data class ActivityGoals(
    val step: Int,
    val calories: Int,
    val distance: Float,
)
