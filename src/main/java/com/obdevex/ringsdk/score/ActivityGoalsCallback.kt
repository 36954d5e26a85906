/*
 * Single-method callback delivering ActivityGoals; works as a lambda.
 */
package com.obdevex.ringsdk.score

fun interface ActivityGoalsCallback {
    fun activityGoals(bean: ActivityGoals)
}
