/*
 * Flattens a health score from the ring into nested maps keyed sleepScore, activityScore and
 * readinessScore, and delivers them through the guard as one success.
 */
package com.bravotia.ring_sdk.adapter

import com.obdevex.be.algorithm.HealthScore
import com.obdevex.ringsdk.callback.HealthScoreCallback
import com.bravotia.ring_sdk.utils.OnceGuard

class HealthScoreResultCallback(
    private val guard: OnceGuard<Result<Map<String, Any>>>
) : HealthScoreCallback {
    override fun healthScore(bean: HealthScore) {
        // A missing sleep part becomes an empty map rather than null, so the result always holds
        // all three keys; for example, with no sleep score, sleepScore maps to an empty map.
        val sleepMap = bean.sleepScore?.let { s ->
            mapOf(
                "sleepScore" to s.sleepScore,
                "sleepDurationScore" to s.sleepDurationScore,
                "sleepEfficiencyScore" to s.sleepEfficiencyScore,
                "deepSleepScore" to s.deepSleepScore,
                "remSleepScore" to s.remSleepScore,
                "restfulnessScore" to s.restfulnessScore,
                "sleepBreathScore" to s.sleepBreathScore
            )
        } ?: emptyMap<String, Any>()

        // The keys copy the bean's property names exactly as they stand, including
        // meatDailyGoalScore.
        val activityMap = bean.activityScore?.let { a ->
            mapOf(
                "activityScore" to a.activityScore,
                "stayActivityScore" to a.stayActivityScore,
                "meatDailyGoalScore" to a.meatDailyGoalScore,
                "exerciseFrequencyScore" to a.exerciseFrequencyScore,
                "exerciseVolumeScore" to a.exerciseVolumeScore
            )
        } ?: emptyMap<String, Any>()

        // Follows the same null-to-empty rule as the sleep and activity parts.
        val readinessMap = bean.readinessScore?.let { r ->
            mapOf(
                "readinessScore" to r.readinessScore,
                "previousSleepScore" to r.previousSleepScore,
                "previousActivityScore" to r.previousActivityScore,
                "recoveryIndexScore" to r.recoveryIndexScore,
                "temperatureScore" to r.temperatureScore,
                "rhrScore" to r.rhrScore
            )
        } ?: emptyMap<String, Any>()

        val result = mapOf(
            "sleepScore" to sleepMap,
            "activityScore" to activityMap,
            "readinessScore" to readinessMap
        )
        // There is no failure path here: even a bean with all three parts null yields success with
        // three empty maps.
        guard.call(Result.success(result))
    }
}
