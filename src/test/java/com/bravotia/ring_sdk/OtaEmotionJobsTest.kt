package com.bravotia.ring_sdk

import com.obdevex.ringsdk.bean.DeviceOtaHttpResp
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import standin.ring.DeviceInfoFeature
import standin.ring.EmotionFeature
import standin.ring.FakeRing
import standin.ring.OtaFeature
import java.io.File
import java.time.Duration
import java.util.Calendar

/** Firmware update and the emotion (PPI) parts, through the channel to the ring stand-in. */
class OtaEmotionJobsTest : RingTestSupport() {

    /** The OTA server's newer packages for the ring's firmware, then the file sent over AMOTA to the end. */
    @Test
    fun firmwareUpdate() {
        val (host, ring) = connectedRing()
        host.servers.ota.packages.clear()
        host.servers.ota.packages += listOf("1.0.2", "1.0.4").map { DeviceOtaHttpResp.OtaPack(packname = "fw-$it", version = it) }
        val check = host.call("checkOtaUpdate").value as Map<*, *>
        assertEquals(true, check["hasUpdate"])
        assertEquals(listOf("1.0.4"), (check["packs"] as List<*>).map { (it as Map<*, *>)["version"] })
        assertTrue(host.idleUntil(Duration.ofSeconds(5)) { host.events("deviceInfo").isNotEmpty() })
        assertEquals(ring.firmwareVersion, host.events("deviceInfo").single()["softwareVersion"])

        val body = ByteArray(1500) { (it * 31).toByte() }
        val file = File.createTempFile("firmware", ".bin").apply { deleteOnExit(); writeBytes(OtaFeature.file(body)) }
        assertEquals("INVALID_ARG", host.call("startOtaUpdate", emptyMap<String, Any>()).code)
        assertEquals(true, host.call("startOtaUpdate", mapOf("filePath" to file.path)).value)
        // the SDK waits 10 s before it sends the header
        assertTrue(host.idleUntil(Duration.ofSeconds(45)) { host.events("otaProgress").any { it["status"] != "upgrading" } })
        val progress = host.events("otaProgress")
        assertEquals("success", progress.last()["status"])
        assertEquals(100, progress.filter { it["status"] == "upgrading" }.map { ((it["progress"] as Double) * 100).toInt() }.last())
        assertArrayEquals(body, ring.feature<OtaFeature>().installed)
    }

    /** A PPI measurement started on the ring, its beats as emotionRealTimeData, its status, its stop. */
    @Test
    fun emotionMeasurement() {
        val (host, ring) = connectedRing()
        val emotion = ring.feature<EmotionFeature>()
        emotion.ppi = List(20) { 780 + it * 5 }
        assertEquals("EMOTION_STOP_ERR", host.call("stopEmotionMeasurement").code)
        assertEquals(true, (host.call("startEmotionMeasurement", mapOf("duration" to 60)).value as Map<*, *>)["started"])
        val beats = { // frames in the ring's time order
            host.events("emotionRealTimeData").sortedBy { it["time"] as Long }.flatMap { e -> (e["ppiData"] as List<*>).map { (it as Map<*, *>)["ppi"] } }
        }
        assertTrue(host.idleUntil(Duration.ofSeconds(10)) { beats().size == emotion.ppi.size })
        assertEquals(emotion.ppi, beats())
        assertEquals(true, (host.call("queryEmotionMeasureStatus").value as Map<*, *>)["measuring"])
        assertEquals(true, host.call("stopEmotionMeasurement").value)
        assertEquals(false, emotion.measuring)
        assertEquals(false, (host.call("queryEmotionMeasureStatus").value as Map<*, *>)["measuring"])
    }

    /** The interval read from the ring, written and read back; a refused value leaves the transport usable. */
    @Test
    fun emotionInterval() {
        val (host, ring) = connectedRing()
        val emotion = ring.feature<EmotionFeature>()
        emotion.intervalSeconds = 1200
        assertEquals(mapOf("intervalSeconds" to 1200, "interval" to 20, "defaultInterval" to 10), host.call("getEmotionInterval").value)
        assertEquals(true, host.call("setEmotionInterval", mapOf("minutes" to 30)).value)
        assertEquals(1800, emotion.intervalSeconds)
        assertEquals("EMOTION_SET_INTERVAL_ERR", host.call("setEmotionInterval", mapOf("minutes" to 7)).code)
        assertEquals(30, (host.call("getEmotionInterval").value as Map<*, *>)["interval"])
    }

    /** The refusing licence server answers not authorised; the day's PPI records come from the ring */
    @Test
    fun emotionAuthorityAndHistory() {
        val ring = FakeRing(MAC, "RING-A1")
        ring.feature<DeviceInfoFeature>().features[11] = 0 // the ring does not list mood monitoring as granted
        val (host, _) = connectedRing(ring)
        val asked = host.servers.deviceAuthority.received.size
        assertEquals(false, host.call("checkEmotionAuthority").value)
        assertTrue(host.servers.deviceAuthority.received.size > asked)

        val day = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        val beats = List(30) { 800 + it * 3 }
        val emotion = ring.feature<EmotionFeature>()
        emotion.records += day.timeInMillis + 3_600_000L to beats
        emotion.records += day.timeInMillis - 3_600_000L to beats // the day before
        val history = host.call("fetchEmotionHistory", mapOf(
            "year" to day.get(Calendar.YEAR), "month" to day.get(Calendar.MONTH) + 1, "day" to day.get(Calendar.DAY_OF_MONTH)
        )).value as List<*>
        val record = history.single() as Map<*, *>
        assertEquals(day.timeInMillis + 3_600_000L, record["datetime"])
        assertEquals(beats.map { it.toString() }, (record["ppiData"] as List<*>).map { (it as Map<*, *>)["ppi"] })
    }
}
