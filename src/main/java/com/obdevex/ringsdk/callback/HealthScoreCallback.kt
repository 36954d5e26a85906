/*
 * Single-method callback delivering one computed HealthScore value.
 */
package com.obdevex.ringsdk.callback

import com.obdevex.be.algorithm.HealthScore

fun interface HealthScoreCallback {
    fun healthScore(bean: HealthScore)
}
