/*
 * Stores daily activity goals in LocalSave and reads them back. It also computes one day's sleep,
 * activity and readiness scores. Each part is mapped to 0..100 with ratio or linear, then combined
 * by weighted, which drops null parts and renormalises the remaining weights. Earlier HealthScore
 * entries feed the exercise-frequency count and the readiness fallbacks. Results go to callbacks
 * on the main thread.
 */
package com.obdevex.ringsdk.score

import com.obdevex.be.algorithm.HealthScore
import com.obdevex.ringsdk.base.LocalSave
import com.obdevex.ringsdk.be.BaseManager
import com.obdevex.ringsdk.bean.HealthRecord
import com.obdevex.ringsdk.bean.SleepRecord
import com.obdevex.ringsdk.bean.SportRecord
import com.obdevex.ringsdk.callback.BCallback
import com.obdevex.ringsdk.callback.HealthScoreCallback
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * 健康评分(睡眠、活动、准备度, 均为 0-100)和每日活动目标
 * 睡眠时长单位分钟, 运动时长单位秒, 时间为毫秒时间戳
 */
object ScoreManager : BaseManager() {

    /**
     * 450 minutes is 7.5 hours.
     */
    private const val SLEEP_TARGET_MIN = 450f
    private const val EXERCISE_TARGET_MIN = 30f
    /**
     * An hour with at least 250 steps counts as active, and 10 active hours score 100.
     */
    private const val ACTIVE_HOUR_STEPS = 250L
    private const val ACTIVE_HOURS_TARGET = 10f
    private const val EXERCISE_DAYS_TARGET = 3f
    /**
     * Today counts as an exercise day from 600 seconds of exercise.
     */
    private const val MIN_EXERCISE_SEC = 10 * 60L

    fun getCurrentActivityGoals(callback: ActivityGoalsCallback) {
        val goals = ActivityGoals(LocalSave.stepGlobal, LocalSave.caloriesGlobal, LocalSave.distanceGlobal)
        runMain { callback.activityGoals(goals) }
    }

    /**
     * The goals are stored without checks, and the callback always receives true.
     */
    fun setActivityGoals(data: ActivityGoals, callback: BCallback) {
        LocalSave.stepGlobal = data.step
        LocalSave.caloriesGlobal = data.calories
        LocalSave.distanceGlobal = data.distance
        runMain { callback.result(true) }
    }

    suspend fun calcuHealthAssessment(
        date: Long,
        sleepData: List<SleepRecord>,
        healthData: List<HealthRecord>,
        sportData: List<SportRecord>,
        healthScore: List<HealthScore>,
        callback: HealthScoreCallback
    ) {
        // Only days before date are kept, sorted ascending, so lastOrNull() returns the closest
        // earlier day.
        val previous = healthScore.filter { it.date < date }.sortedBy { it.date }
        val sleep = sleepScore(sleepData, healthData)
        val activity = activityScore(date, healthData, sportData, previous)
        val readiness = readinessScore(sleep, activity, sleepData, healthData, previous)
        val result = HealthScore(date, sleep, activity, readiness)
        runMain { callback.healthScore(result) }
    }

    private fun sleepScore(sleepData: List<SleepRecord>, health: List<HealthRecord>): HealthScore.SleepScore? {
        // Without sleep records the score is null, and readiness then falls back to the previous
        // day's sleep score.
        if (sleepData.isEmpty()) return null
        val total = sleepData.sumOf { it.totalDuration }.toFloat()
        val deep = sleepData.sumOf { it.deepDuration }.toFloat()
        val rem = sleepData.sumOf { it.remDuration }.toFloat()
        val awake = sleepData.sumOf { it.awakeDuration }.toFloat()
        val staged = deep + rem + sleepData.sumOf { it.lightDuration }
        // Staged minutes are preferred. If all stages are 0, asleep is total minus awake, so 480
        // total with 30 awake gives 450.
        val asleep = if (staged > 0) staged else (total - awake).coerceAtLeast(0f)
        if (total <= 0f && asleep <= 0f) return null
        // inBed is positive whenever either check above passed, so the efficiency division is
        // safe.
        val inBed = maxOf(total, asleep + awake)

        // 450 minutes scores 100, and 360 scores 80.
        val duration = ratio(asleep, SLEEP_TARGET_MIN)
        // 50% asleep scores 0, 90% scores 100, and 70% scores 50.
        val efficiency = linear(asleep * 100f / inBed, 50f, 90f)
        // A 20% share scores 100, and 10% scores 50.
        val deepScore = if (asleep > 0) ratio(deep / asleep, 0.20f) else 0
        val remScore = if (asleep > 0) ratio(rem / asleep, 0.20f) else 0
        // Each awakening costs 8 points and each awake minute 0.5, so 3 awakenings and 20 minutes
        // give 66.
        val restfulness = (100f - sleepData.sumOf { it.awakeTimes } * 8f - awake * 0.5f).clamp()
        val spo2 = inSleep(health, sleepData).map { it.bo }.filter { it in 1..100 }
        // With no valid SpO2, breath is null and its 0.05 weight is dropped, so the others are
        // divided by 0.95. It is stored as 0.
        val breath = if (spo2.isEmpty()) null else spo2Score(spo2.average().toFloat())

        val total100 = weighted(
            duration to 0.35f, efficiency to 0.15f, deepScore to 0.15f,
            remScore to 0.15f, restfulness to 0.15f, breath to 0.05f
        )
        return HealthScore.SleepScore(total100, duration, efficiency, deepScore, remScore, restfulness, breath ?: 0)
    }

    private fun activityScore(
        date: Long,
        health: List<HealthRecord>,
        sport: List<SportRecord>,
        previous: List<HealthScore>
    ): HealthScore.ActivityScore {
        val steps = health.sumOf { it.step }
        val calories = health.sumOf { it.calorie.toDouble() }.toFloat()
        val goal = (ratio(steps.toFloat(), LocalSave.stepGlobal.toFloat()) +
                ratio(calories, LocalSave.caloriesGlobal.toFloat())) / 2

        // Records are grouped into whole hours since the epoch. Records with a time of 0 or less
        // are ignored.
        val activeHours = health.filter { it.time > 0 }
            .groupBy { it.time / 3_600_000L }
            .count { (_, list) -> list.sumOf { it.step } >= ACTIVE_HOUR_STEPS }
        val stayActive = ratio(activeHours.toFloat(), ACTIVE_HOURS_TARGET)

        val exerciseSec = sport.sumOf { it.duration }
        val volume = ratio(exerciseSec / 60f, EXERCISE_TARGET_MIN)
        val weekStart = date - 6 * 24 * 3_600_000L
        // A previous day counts when its exercise volume score is at least 33, which matches 10 of
        // the 30 target minutes. Only days from six days before date onward count.
        val exerciseDays = (if (exerciseSec >= MIN_EXERCISE_SEC) 1 else 0) +
                previous.count { it.date >= weekStart && (it.activityScore?.exerciseVolumeScore ?: 0) >= 33 }
        val frequency = ratio(exerciseDays.toFloat(), EXERCISE_DAYS_TARGET)

        val total = weighted(goal to 0.35f, stayActive to 0.25f, frequency to 0.2f, volume to 0.2f)
        return HealthScore.ActivityScore(total, stayActive, goal, frequency, volume)
    }

    private fun readinessScore(
        sleep: HealthScore.SleepScore?,
        activity: HealthScore.ActivityScore,
        sleepData: List<SleepRecord>,
        health: List<HealthRecord>,
        previous: List<HealthScore>
    ): HealthScore.ReadinessScore {
        val lastDay = previous.lastOrNull()
        // Uses today's sleep total, then the closest earlier day's, then null, which is dropped
        // from the weighting.
        val prevSleep = sleep?.sleepScore ?: lastDay?.sleepScore?.sleepScore
        // Uses the previous day's activity total, or today's if no earlier score exists.
        val prevActivity = lastDay?.activityScore?.activityScore ?: activity.activityScore

        // When no record falls in a sleep window, all of the day's records are used.
        val night = inSleep(health, sleepData).ifEmpty { health }
        val hrs = night.map { it.hr }.filter { it in 30..220 }.sorted()
        // Resting HR is the mean of the lowest tenth of readings, with at least one. For example,
        // 25 readings average the lowest 2.
        val rhr = if (hrs.isEmpty()) null else hrs.take(maxOf(1, hrs.size / 10)).average().toFloat()
        val rhrScore = rhr?.let {
            // 55 bpm or less scores 100. Between 55 and 75, each bpm costs 2 points, so 65 scores
            // 80. Above 75 the score drops from 57 at 76 to 0 at 95.
            if (it <= 55f) 100 else if (it <= 75f) (100f - (it - 55f) * 2f).roundToInt() else linear(95f - it, 0f, 20f) * 60 / 100
        }
        val hrv = night.map { it.hrv }.filter { it > 0 }
        // An average HRV of 10 scores 0, 60 scores 100 and 35 scores 50. Without HRV, the resting
        // HR score is used instead.
        val recovery = if (hrv.isNotEmpty()) linear(hrv.average().toFloat(), 10f, 60f) else rhrScore

        val temps = health.map { it.temp }.filter { it in 30f..43f }
        val nightTemps = night.map { it.temp }.filter { it in 30f..43f }
        // Compares the night average with the whole-day average. A gap of 0.5 or less scores 100,
        // 1.25 scores 50 and 2.0 scores 0.
        val temperature = if (temps.isEmpty() || nightTemps.isEmpty()) null
        else linear(2.0f - abs(nightTemps.average() - temps.average()).toFloat(), 0f, 1.5f)

        val total = weighted(
            prevSleep to 0.25f, prevActivity to 0.15f, recovery to 0.2f,
            temperature to 0.15f, rhrScore to 0.25f
        )
        // Parts that were null are stored as 0, although they did not count in the total.
        return HealthScore.ReadinessScore(
            total, prevSleep ?: 0, prevActivity, recovery ?: 0, temperature ?: 0, rhrScore ?: 0
        )
    }

    /** 睡眠时段内的健康记录 */
    private fun inSleep(health: List<HealthRecord>, sleepData: List<SleepRecord>): List<HealthRecord> =
        health.filter { h -> sleepData.any { h.time in it.startTime..it.endTime && it.endTime > it.startTime } }

    private fun spo2Score(spo2: Float): Int = when {
        spo2 >= 95f -> 100
        // Between 90 and 95, each percent adds 8 to 60, so 92 scores 76. Below 90, 85 scores 30
        // and 80 scores 0.
        spo2 >= 90f -> (60f + (spo2 - 90f) * 8f).roundToInt()
        else -> linear(spo2, 80f, 90f) * 60 / 100
    }

    /** value/target, 封顶 100 */
    private fun ratio(value: Float, target: Float): Int =
        if (target <= 0f) 0 else (value * 100f / target).clamp()

    /** from 时 0 分, to 时 100 分, 之间线性 */
    private fun linear(value: Float, from: Float, to: Float): Int =
        ((value - from) * 100f / (to - from)).clamp()

    /** 加权平均, 缺失(null)的项不计入 */
    private fun weighted(vararg items: Pair<Int?, Float>): Int {
        val present = items.filter { it.first != null }
        val weight = present.sumOf { it.second.toDouble() }
        if (weight <= 0.0) return 0
        // For example, scores 80 at 0.35 and 60 at 0.25 with the rest null give (28+15)/0.6 ≈
        // 71.7, which rounds to 72.
        return (present.sumOf { it.first!! * it.second.toDouble() } / weight).roundToInt()
    }

    /**
     * Clamps first, then rounds, so 99.6 gives 100.
     */
    private fun Float.clamp(): Int = coerceIn(0f, 100f).roundToInt()
}
