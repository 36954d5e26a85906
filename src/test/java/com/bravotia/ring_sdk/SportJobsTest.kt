package com.bravotia.ring_sdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import standin.ring.SportFeature
import java.time.Duration

class SportJobsTest : RingTestSupport() {

    /** The workout is started, streams the ring's live values, pauses, resumes and stops with its record; stop, abandon too. */
    @Test
    fun workoutIsControlledAndStreamsLiveData() {
        val (host, ring) = connectedRing()
        // The heart rate is set before the start, so the first live frame and the stopped record
        // both carry 131.
        val sport = ring.feature<SportFeature>().apply { heartRate = 131 }
        val started = host.call("startSport", mapOf("type" to 5)).value as Map<*, *>
        assertEquals("started", started["status"])
        // The reply gives the sport ID as a string, while the summary at stop carries the same id
        // as a number.
        assertEquals(sport.id.toString(), started["sportID"])
        assertTrue(host.idleUntil(Duration.ofSeconds(10)) { host.events("sportRealTimeData").isNotEmpty() })
        val live = host.events("sportRealTimeData").first()
        assertEquals(listOf(5, 1, 131, 150), listOf(live["sportMode"], live["status"], live["heartRate"], live["cadence"]))

        assertEquals(true, host.call("pauseSport").value)
        // The ring's status follows each call: 2 when paused, 1 again once resumed, and 0 after
        // any stop.
        assertEquals(2, sport.status)
        assertEquals(true, host.call("resumeSport").value)
        assertEquals(1, sport.status)
        // Stopping returns the finished record, with a summary and a single detail row whose heart
        // rate matches the live value.
        val record = host.call("stopAndGetRecordSport").value as Map<*, *>
        val summary = record["summary"] as Map<*, *>
        assertEquals(listOf<Any>(5, sport.id, 131), listOf(summary["sportType"], summary["sportId"], summary["avgHr"]))
        assertEquals(131, ((record["details"] as List<*>).single() as Map<*, *>)["heartRate"])
        assertEquals(0, sport.status)
        assertTrue(host.idleUntil(Duration.ofSeconds(5)) { sport.records.isEmpty() }) // synced: acked with 56 44

        host.call("startSport", mapOf("type" to 6))
        assertEquals(true, host.call("stopSport").value)
        assertEquals(0, sport.status)
        host.call("startSport", mapOf("type" to 7))
        assertEquals(true, host.call("abandonSport").value)
        assertEquals(0, sport.status)
        // With no workout left running, a third stop gets the SPORT_ERR code and a message.
        val refused = host.call("stopSport")
        assertEquals("SPORT_ERR" to "No active sport", refused.code to refused.message)
    }

    /** The ring's workout state (none, active, paused) with its totals; refused once disconnected. */
    @Test
    fun ongoingSportFollowsTheRingsState() {
        val (host, ring) = connectedRing()
        val sport = ring.feature<SportFeature>()
        // Before any start, the ring reports no ongoing workout.
        assertEquals(false, (host.call("queryOngoingSport").value as Map<*, *>)["hasOngoingSport"])
        host.call("startSport", mapOf("type" to 3))
        val active = host.call("queryOngoingSportFast").value as Map<*, *>
        assertEquals(true to 3, active["hasOngoingSport"] to active["sportType"])
        // This waits until at least 2 units of duration have passed on the ring, so the totals
        // checked below are not zero.
        assertTrue(host.idleUntil(Duration.ofSeconds(5)) { sport.duration >= 2 })
        host.call("pauseSport")
        val paused = host.call("queryOngoingSport").value as Map<*, *>
        // The expected steps are 150 per 60 units of duration, counted on the ring's own duration,
        // so a duration of 4 gives 10.
        assertEquals(listOf(true, 3, sport.duration, sport.duration * 150 / 60), listOf(paused["hasOngoingSport"], paused["sportType"], paused["duration"], paused["steps"]))

        host.call("disconnect")
        assertEquals("SESSION_SUPERSEDED", host.call("queryOngoingSport").code)
    }

    /** The ring's oldest unsynced record, summary and details over several packets; then none is left. */
    @Test
    fun syncSportDataReadsTheStoredRecord() {
        val (host, ring) = connectedRing()
        val sport = ring.feature<SportFeature>()
        val start = 1_765_900_800_000L
        // There are 12 detail rows one minute apart, with heart rates 100 to 111. The last row is
        // therefore stamped start + 11 × 60000 = start + 660000.
        val details = List(12) { SportFeature.Detail(start + it * 60_000L, 100 + it, 150, 60, 1125, 533, 68, 150) }
        sport.records += SportFeature.Record(42L, 9, start, 720, 1800, 13500, 720, 105, 111, 100, 533, 68, 150, details)

        val synced = host.call("syncSportData").value as Map<*, *>
        val summary = synced["summary"] as Map<*, *>
        // The start time comes back in seconds. The distance 13500 becomes 1350 and the calories
        // 720 become 72, each a tenth of the ring's value.
        assertEquals(listOf(9, start / 1000, 720L, 1800L, 1350f, 72f, 111), listOf(summary["sportType"], summary["startTime"],
            summary["duration"], summary["steps"], summary["distance"], summary["calories"], summary["maxHr"]))
        val got = synced["details"] as List<*>
        assertEquals((100..111).toList(), got.map { (it as Map<*, *>)["heartRate"] })
        assertEquals(start + 660_000L, (got.last() as Map<*, *>)["timeID"])
        assertTrue(host.idleUntil(Duration.ofSeconds(5)) { sport.records.isEmpty() })
        // Once the stored record is acknowledged and gone, a second sync returns an empty summary.
        assertEquals(emptyMap<String, Any>(), (host.call("syncSportData").value as Map<*, *>)["summary"])

        host.call("disconnect")
        assertEquals("SESSION_SUPERSEDED", host.call("syncSportData").code)
    }
}
