package com.bravotia.ring_sdk

import com.obdevex.ringsdk.base.LocalSave
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Duration

class ServerJobsTest : RingTestSupport() {
    private val at = 1_765_872_000_000L

    /** PPI series of 30 beats (24 s) alternating between two intervals, as the app hands it over. */
    private fun series(datetime: Long, a: Int, b: Int, beats: Int = 30) = mapOf(
        "device" to MAC, "datetime" to datetime,
        "ppiData" to List(beats) { mapOf("timestamp" to "$it", "ppi" to "${if (it % 2 == 0) a else b}") }
    )

    /**
     * The emotion server (reached with the key the third-party auth server issued at initialize)
     * computes stress from each series' variability; a series too short to measure gets the SDK's error.
     */
    @Test
    fun analyzeEmotionFromPpiAnswersFromTheSeriesSent() {
        val (host, _) = connectedRing()
        assertTrue("MOOD access fetched", host.idleUntil(Duration.ofSeconds(10)) { LocalSave.moodAuthInfo.isNotEmpty() })
        val reply = host.call("analyzeEmotionFromPpi", mapOf("rawData" to listOf(series(at, 800, 805), series(at + 60_000, 700, 900))))
        val answer = reply.value as Map<*, *>
        assertEquals(200, answer["code"])
        val (steady, varied) = (answer["data"] as List<*>).map { it as Map<*, *> }
        assertEquals(listOf<Any>(at, 100, 2, 1), listOf(steady["datetime"], steady["stress"], steady["valence"], steady["emotionLevel"]))
        assertEquals(listOf<Any>(at + 60_000, 0, 100, 4), listOf(varied["datetime"], varied["stress"], varied["valence"], varied["emotionLevel"]))

        val short = host.call("analyzeEmotionFromPpi", mapOf("rawData" to listOf(series(at, 800, 800, beats = 10)))).value as Map<*, *>
        assertEquals(listOf(400, emptyList<Any>()), listOf(short["code"], short["data"]))
    }
}
