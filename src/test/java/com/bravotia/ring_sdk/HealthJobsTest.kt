/*
 * Exercises the plugin's health calls against a connected FakeRing: spot measurements, daily
 * health records, sleep nights, and the refusal of calls after a disconnect. Test data is put on
 * the ring's features with local timestamps from at(), and the requested day is passed as year,
 * month and day from dayArgs(). Results come back as channel maps with timestamps in seconds.
 * Records for other days are added on purpose, so each fetch also checks the per-day filter. The
 * release-taking connectedRing waits until the SDK has read the ring's configuration, so a fetch
 * that depends on the release never runs before it is known.
 */
package com.bravotia.ring_sdk

import com.obdevex.ringsdk.base.LocalSave
import com.obdevex.ringsdk.be.DeviceManager
import com.obdevex.ringsdk.bean.ActivateInfoReq
import example.RingHost
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import standin.ring.DeviceInfoFeature
import standin.ring.FakeRing
import standin.ring.HealthRecordsFeature
import standin.ring.MeasureFeature
import standin.ring.SleepFeature
import standin.ring.SleepFeature.Stage
import java.time.Duration
import java.util.Calendar

class HealthJobsTest : RingTestSupport() {
    /** Local time [daysAgo] days back at [hour]:[minute]. */
    private fun at(daysAgo: Int, hour: Int, minute: Int = 0): Long = Calendar.getInstance().apply {
        // Goes back whole calendar days, then fixes the time of day. So at(1, 0) is yesterday's
        // local midnight and at(1, 10, 30) is 10:30 yesterday. Seconds and milliseconds are
        // zeroed, so the values compare exactly after dividing by 1000.
        add(Calendar.DAY_OF_MONTH, -daysAgo); set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute)
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    /**
     * Calendar.MONTH counts from zero, so one is added: a date in March is sent as month 3.
     */
    private fun dayArgs(t: Long) = Calendar.getInstance().apply { timeInMillis = t }.let {
        mapOf("year" to it.get(Calendar.YEAR), "month" to it.get(Calendar.MONTH) + 1, "day" to it.get(Calendar.DAY_OF_MONTH))
    }

    /** A connected ring whose daily health records go over the given release's transfer, once the phone has read it. */
    private fun connectedRing(release: Int): Pair<RingHost, FakeRing> {
        val ring = FakeRing(MAC, "RING-A1").apply { feature<DeviceInfoFeature>().dailyHealthDataRelease = release }
        return connectedRing(ring).also {
            // Idles until the SDK's device config shows the same release, which means the phone
            // has read it from the ring; the assertion fails if this takes more than 5 s.
            assertTrue(it.first.idleUntil(Duration.ofSeconds(5)) { DeviceManager.deviceConfig?.dailyHealthDataRelese == release })
        }
    }

    /** A spot measurement answers with the ring's reading and raises measureResult; both stops reach the ring. */
    @Test
    fun spotMeasurementReportsTheRingsReading() {
        val (host, ring) = connectedRing()
        val measure = ring.feature<MeasureFeature>().apply { heartRate = 64; bodyTemp = 36.8 }

        // Type 1 reports the heartRate set above; the reply carries it as a Double even though it
        // was set as an Int, and the same reading is also emitted once as a measureResult event.
        val hr = host.call("startMeasure", mapOf("type" to 1)).value as Map<*, *>
        assertEquals(true, hr["success"])
        assertEquals(64.0, hr["measurementResult"])
        assertEquals(listOf(64.0), host.events("measureResult").map { it["measurementResult"] })
        val temp = host.call("startMeasure", mapOf("type" to 6)).value as Map<*, *>
        // Compared with a 0.01 tolerance rather than exactly.
        assertEquals(36.8, temp["measurementResult"] as Double, 0.01)

        assertEquals(true, host.call("stopMeasure", mapOf("type" to 1)).value)
        assertEquals(true, host.call("sendStopMeasureCommand", mapOf("type" to 6)).value)
        assertTrue(host.idleUntil(Duration.ofSeconds(5)) { measure.stops == listOf(1, 6) })
    }

    /** stopMeasure cancels the start still waiting for its reading; a type the ring can't measure fails. */
    @Test
    fun stopMeasureCancelsThePendingStart() {
        val (host, ring) = connectedRing()
        ring.feature<MeasureFeature>().reports = false
        var started: RingHost.Reply? = null
        // Invoked directly on the executor, so the test goes on without idling; the reply is
        // stored whenever it arrives.
        host.engine.dartExecutor.invokeMethod(RingHost.METHODS, "startMeasure", mapOf("type" to 2), object : MethodChannel.Result {
            override fun success(result: Any?) { started = RingHost.Reply("success", result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { started = RingHost.Reply("error", code = errorCode) }
            override fun notImplemented() {}
        })
        // Waits until the ring is really measuring type 2, so the stop below hits an in-flight
        // start instead of racing it.
        assertTrue(host.idleUntil(Duration.ofSeconds(5)) { 2 in ring.feature<MeasureFeature>().measuring })
        assertEquals(true, host.call("stopMeasure", mapOf("type" to 2)).value)
        assertTrue(host.idleUntil(Duration.ofSeconds(5)) { started != null })
        // The pending start is answered with the CANCELLED error code, while stopMeasure itself
        // answers true.
        assertEquals("CANCELLED", started!!.code)

        // An unsupported type still answers success on the channel, with success false inside the
        // map instead of an error code.
        assertEquals(false, (host.call("startMeasure", mapOf("type" to 4)).value as Map<*, *>)["success"])
    }

    /** The day's stored records come back with their values; other days' records stay out; the sync reports the device's activation, not glucose's. */
    @Test
    fun healthHistoryReturnsTheDaysRecords() {
        LocalSave.deviceActivate = ActivateInfoReq() // nothing activated yet
        // Release 2 picks the transfer used for this test's records.
        val (host, ring) = connectedRing(release = 2)
        // Two records for yesterday and one for two days back; only the first two may come back
        // for yesterday.
        ring.feature<HealthRecordsFeature>().records += listOf(
            HealthRecordsFeature.Record(at(1, 9), heartRate = 71, stress = 30, bodyTemp = 36.4, envTemp = 22.5, steps = 1200),
            HealthRecordsFeature.Record(at(1, 10, 30), heartRate = 85, stress = 55, bodyTemp = 36.9, envTemp = 23.0, steps = 300),
            HealthRecordsFeature.Record(at(2, 9), heartRate = 99),
        )

        @Suppress("UNCHECKED_CAST")
        val records = host.call("fetchHealthData", dayArgs(at(1, 0))).value as List<Map<String, Any?>>
        // Timestamps are whole seconds: the local millisecond time divided by 1000 and narrowed to
        // Int.
        assertEquals(listOf((at(1, 9) / 1000).toInt(), (at(1, 10, 30) / 1000).toInt()), records.map { it["timestamp"] })
        assertEquals(listOf(71, 85), records.map { it["dailyHeartRate"] })
        assertEquals(listOf(30, 55), records.map { it["stress"] })
        // Temperatures come back as Float, so the expected values are Float literals; 36.4 as a
        // Double would not be equal.
        assertEquals(listOf(36.4f, 36.9f), records.map { it["bodyTemperature"] })
        assertEquals(listOf(22.5f, 23.0f), records.map { it["environmentTemperature"] })
        assertEquals(listOf(1200, 300), records.map { it["steps"] })
        assertTrue(host.idleUntil(Duration.ofSeconds(5)) { host.servers.activation.received.any { it["cmd"] == "uploaddeviceactivation" } })
        // assertFalse over a 2 s wait: the glucose activation state must still read "0" after
        // idling, because the sync reports only the device's activation.
        assertFalse(host.idleUntil(Duration.ofSeconds(2)) { LocalSave.deviceActivate.glu_activate_state != "0" })

        // A day with no records gives an empty list, not null or an error.
        assertEquals(emptyList<Any>(), host.call("fetchHealthData", dayArgs(at(3, 0))).value)
    }

    /** Rings with daily health release 3: the records come over the raw-data transfer, an SOS record raises sosAlert. */
    @Test
    fun healthHistoryOverRawDataTransferRaisesSosAlert() {
        // Release 3 sends the records over the raw-data transfer, which also carries hrv, spo2,
        // distance, calories and an SOS flag.
        val (host, ring) = connectedRing(release = 3)
        ring.feature<HealthRecordsFeature>().records += listOf(
            HealthRecordsFeature.Record(at(1, 8), heartRate = 66, hrv = 48, spo2 = 97, stress = 20, bodyTemp = 36.5,
                envTemp = 21.0, steps = 4000, distance = 2800, calories = 150),
            HealthRecordsFeature.Record(at(1, 14), heartRate = 120, hrv = 15, spo2 = 91, stress = 80, sos = true),
        )

        @Suppress("UNCHECKED_CAST")
        val records = host.call("fetchHealthData", dayArgs(at(1, 0))).value as List<Map<String, Any?>>
        assertEquals(listOf(66, 120), records.map { it["dailyHeartRate"] })
        assertEquals(listOf(48, 15), records.map { it["hrv"] })
        assertEquals(listOf(97, 91), records.map { it["spo2"] })
        // Checks the first record's other fields in one list: steps, distance and calories come
        // back as Int, and the temperatures as Float.
        assertEquals(listOf(4000, 2800, 150, 36.5f, 21.0f), listOf("steps", "distance", "calories", "bodyTemperature",
            "environmentTemperature").map { records[0][it] })
        // Every record carries sosAlert, which is false unless the ring flagged that record.
        assertEquals(listOf(false, true), records.map { it["sosAlert"] })
        // Only the flagged record raises an sosAlert event, which carries its timestamp in
        // seconds.
        assertEquals(listOf((at(1, 14) / 1000).toInt()), host.events("sosAlert").map { it["timestamp"] })
    }

    /** The night ending on the asked day comes back with its stages and the durations worked out from them. */
    @Test
    fun sleepReturnsTheNightWithItsStages() {
        val (host, ring) = connectedRing()
        // Stages run from 23:00 two days back to 06:30 yesterday, so the night ends on yesterday
        // and belongs to that day.
        ring.feature<SleepFeature>().nights += listOf(
            Stage(at(2, 23), 1), Stage(at(2, 23, 30), 2), Stage(at(1, 1), 5),
            Stage(at(1, 1, 30), 1), Stage(at(1, 6), 3), Stage(at(1, 6, 30), 7),
        )

        val night = (host.call("fetchSleepData", dayArgs(at(1, 0))).value as Map<*, *>)["records"] as List<*>
        val summary = (night.single() as Map<*, *>)["summary"] as Map<*, *>
        assertEquals((at(2, 23) / 1000).toInt(), summary["startTimestamp"])
        assertEquals((at(1, 6, 30) / 1000).toInt(), summary["endTimestamp"])
        // Each stage lasts until the next one starts. The total of 450 runs from 23:00 to 06:30.
        // The two mode 1 spans add up to 30 + 270 = 300, mode 2 from 23:30 to 01:00 gives 90, and
        // the 30-minute spans of modes 5 and 3 give the 30 and 30. The final mode 7 stage only
        // marks the end.
        assertEquals(listOf(450, 90, 300, 30, 30, 1), listOf("totalSleepDuration", "deepSleepDuration",
            "lightSleepDuration", "remSleepDuration", "awakeDuration", "awakeCount").map { summary[it] })
        // The details list every stage in order, including the closing one.
        assertEquals(listOf(1, 2, 5, 1, 3, 7), ((night.single() as Map<*, *>)["details"] as List<*>).map { (it as Map<*, *>)["sleepMode"] })

        // A day with no night ending on it gives an empty records list inside the map.
        assertEquals(emptyList<Any>(), (host.call("fetchSleepData", dayArgs(at(3, 0))).value as Map<*, *>)["records"])
    }

    /** After the ring is disconnected the queued calls are refused; the unqueued stop is still answered. */
    @Test
    fun afterDisconnectTheCallsAreRefused() {
        val (host, ring) = connectedRing()
        assertEquals(true, host.call("disconnect").value)
        val day = dayArgs(at(1, 0))
        for ((method, args) in listOf("startMeasure" to mapOf("type" to 1), "stopMeasure" to mapOf("type" to 1),
                "fetchHealthData" to day, "fetchSleepData" to day)) {
            // After a disconnect, each of these methods answers SESSION_SUPERSEDED; the method
            // name serves as the assertion message, so a failure names the call.
            assertEquals(method, "SESSION_SUPERSEDED", host.call(method, args).code)
        }
        // sendStopMeasureCommand still answers true, yet no stop reaches the ring, as the empty
        // stops list shows.
        assertEquals(true, host.call("sendStopMeasureCommand", mapOf("type" to 1)).value)
        assertEquals(emptyList<Int>(), ring.feature<MeasureFeature>().stops)
    }
}
