package com.obdevex.be.algorithm

/** Health assessment of one day: sleep, activity and readiness scores (0..100). */
data class HealthScore(
    val date: Long = 0L,
    val sleepScore: SleepScore? = null,
    val activityScore: ActivityScore? = null,
    val readinessScore: ReadinessScore? = null,
) {
    data class SleepScore(
        val sleepScore: Int = 0,
        val sleepDurationScore: Int = 0,
        val sleepEfficiencyScore: Int = 0,
        val deepSleepScore: Int = 0,
        val remSleepScore: Int = 0,
        val restfulnessScore: Int = 0,
        val sleepBreathScore: Int = 0,
    )

    data class ActivityScore(
        val activityScore: Int = 0,
        val stayActivityScore: Int = 0,
        val meatDailyGoalScore: Int = 0,
        val exerciseFrequencyScore: Int = 0,
        val exerciseVolumeScore: Int = 0,
    )

    data class ReadinessScore(
        val readinessScore: Int = 0,
        val previousSleepScore: Int = 0,
        val previousActivityScore: Int = 0,
        val recoveryIndexScore: Int = 0,
        val temperatureScore: Int = 0,
        val rhrScore: Int = 0,
    )
}
