/*
 * Checks that calculateHealthScore scores the daily data passed in the call. Two synthetic days
 * that differ only in sleep minutes and steps must score in that order, and once the ring is
 * disconnected the call is refused with SESSION_SUPERSEDED.
 */
package com.bravotia.ring_sdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class HealthScoreJobTest : RingTestSupport() {
    /**
     * A fixed epoch-millisecond start for the synthetic night; every timestamp in day() is an
     * offset from it.
     */
    private val night = 1_765_843_200_000L

    /**
     * Builds one day's payload. Sleep is split one fifth deep, three fifths light and one fifth
     * rem, plus 20 awake minutes, so day(450, 8000) gives 90, 270 and 90 with a total of 470.
     * Calories are steps / 25, which is 320 for 8000 steps.
     */
    private fun day(asleepMin: Int, steps: Int) = mapOf(
        "date" to night,
        "healthData" to listOf(mapOf("time" to night + 3_600_000L, "hr" to 58, "hrv" to 45, "bo" to 97, "temp" to 36.4, "step" to steps, "calorie" to steps / 25)),
        "sleepData" to listOf(mapOf("startTime" to night, "endTime" to night + 8 * 3_600_000L, "deepDuration" to asleepMin / 5,
            "lightDuration" to asleepMin * 3 / 5, "remDuration" to asleepMin / 5, "awakeDuration" to 20, "awakeTimes" to 1, "totalDuration" to asleepMin + 20)),
        "sportData" to listOf(mapOf("sportType" to 1, "duration" to 1800, "calories" to 150))
    )

    /** The scores are computed from the records sent; once the ring is disconnected the call is refused. */
    @Test
    fun calculateHealthScoreScoresTheRecordsSent() {
        val (host, _) = connectedRing()
        val good = host.call("calculateHealthScore", day(450, 8000)).value as Map<*, *>
        val poor = host.call("calculateHealthScore", day(225, 2000)).value as Map<*, *>
        val goodSleep = good["sleepScore"] as Map<*, *>
        val poorSleep = poor["sleepScore"] as Map<*, *>
        // 450 asleep minutes scores 100 for duration, and half of that, 225 minutes, scores 50.
        assertEquals(100, goodSleep["sleepDurationScore"])
        assertEquals(50, poorSleep["sleepDurationScore"])
        assertTrue((goodSleep["sleepScore"] as Int) > (poorSleep["sleepScore"] as Int))
        assertTrue(((good["activityScore"] as Map<*, *>)["activityScore"] as Int) > ((poor["activityScore"] as Map<*, *>)["activityScore"] as Int))

        assertEquals(true, host.call("disconnect").value)
        assertEquals("SESSION_SUPERSEDED", host.call("calculateHealthScore", day(450, 8000)).code)
    }
}
