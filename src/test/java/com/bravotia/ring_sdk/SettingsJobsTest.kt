package com.bravotia.ring_sdk

import example.RingHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import standin.ring.DeviceInfoFeature
import standin.ring.DeviceSetFeature
import standin.ring.FakeRing
import standin.ring.SettingsFeature
import java.time.Duration

class SettingsJobsTest : RingTestSupport() {
    private fun RingHost.value(method: String, args: Any? = null) = call(method, args).also {
        assertEquals("$method: $it", "success", it.kind)
    }.value

    /** The battery is read from the ring; a change on the ring is sent as batteryUpdated. */
    @Test
    fun batteryIsReadFromTheRingAndChangesAreSent() {
        val (host, ring) = connectedRing()
        ring.battery = 55
        ring.charging = true
        assertEquals(mapOf("batteryLevel" to 55, "isCharging" to true), host.value("getBattery"))
        ring.feature<DeviceInfoFeature>().batteryChanged(33, charging = false)
        assertTrue(host.idleUntil(Duration.ofSeconds(5)) { host.events("batteryUpdated").any { it["level"] == 33 } })
        assertEquals(0, host.events("batteryUpdated").last()["chargingState"])
    }

    /** Versions, model, serial and MAC from the handshake's info; the feature list from the ring's 78 78 04. */
    @Test
    fun deviceInfoAndFeaturesComeFromTheRing() {
        val ring = FakeRing(MAC, "RING-A1").apply { firmwareVersion = "2.4.1"; model = "R7"; serialNumber = "SN42" }
        ring.feature<DeviceInfoFeature>().features.apply { this[5] = 0; this[16] = 2 }
        val (host, _) = connectedRing(ring)
        // the ring answers 38 38 01..04 in order: the feature list comes last
        assertTrue(host.idleUntil(Duration.ofSeconds(5)) { host.events("deviceFeaturesChanged").isNotEmpty() })
        val info = host.value("getDeviceInfo") as Map<*, *>
        assertEquals(listOf("2.4.1", "R7", "SN42", MAC), listOf("softwareVersion", "projectCode", "serialNumber", "macAddress").map { info[it] })
        val features = host.value("getFeatures") as Map<*, *>
        assertEquals(listOf(0, 2, 1), listOf("ecgMeasurement", "sportVersion", "record").map { features[it] })
        assertEquals(features, host.events("deviceFeaturesChanged").last().filterKeys { it in features.keys })
    }

    /** The profile goes to the ring (80 83 ...) and is read back. */
    @Test
    fun userPrefsReachTheRingAndReadBack() {
        val (host, ring) = connectedRing()
        assertEquals(true, host.value("setUserPrefs", mapOf("age" to 30, "gender" to 0, "height" to 165, "weight" to 58)))
        assertTrue(host.idleUntil(Duration.ofSeconds(5)) { ring.feature<SettingsFeature>().user != null })
        assertEquals(listOf(165, 58, 0, 30), ring.feature<SettingsFeature>().user)
        val prefs = host.value("getUserPrefs") as Map<*, *>
        assertEquals(listOf(30, 0, 165, 58), listOf("age", "gender", "height", "weight").map { prefs[it] })
    }

    /** The ring takes the new name, cut to 18 UTF-8 bytes and never inside a character; an empty name is refused. */
    @Test
    fun setDeviceNameRenamesTheRing() {
        val (host, ring) = connectedRing()
        assertEquals(true, host.value("setDeviceName", mapOf("name" to "Anna's ring ÄÖ")))
        assertEquals("Anna's ring ÄÖ", ring.name)
        assertEquals(true, host.value("setDeviceName", mapOf("name" to "ABCDEFGHIJKLMNOPQRST")))
        assertEquals("ABCDEFGHIJKLMNOPQR", ring.name)
        assertEquals(true, host.value("setDeviceName", mapOf("name" to "Anna's ring ÄÖ ÜÜ")))
        assertEquals("Anna's ring ÄÖ ", ring.name)
        assertEquals("SETTINGS_ERR", host.call("setDeviceName", mapOf("name" to "")).code)
    }

    /** An allowed interval is set on the ring and read back with the default and the allowed list. */
    @Test
    fun measureIntervalIsSetAndReadBack() {
        val (host, _) = connectedRing()
        assertEquals(true, host.value("setMeasureInterval", mapOf("minutes" to 30)))
        assertEquals(false, host.value("setMeasureInterval", mapOf("minutes" to 7)))
        assertEquals(
            mapOf("currentInterval" to 30, "defaultInterval" to 10, "supportedIntervals" to listOf(5, 10, 15, 30, 60)),
            host.value("getMeasureInterval")
        )
    }

    /** Today's counters from the ring's 73 73 reply, in the plugin's units. */
    @Test
    fun queryRealDataReadsTheRingsCounters() {
        val (host, ring) = connectedRing()
        ring.feature<SettingsFeature>().apply { steps = 4321; distance = 31250; calories = 187 }
        val data = host.value("queryRealData") as Map<*, *>
        assertEquals(listOf(4321, 1870, 31), listOf("steps", "calories", "distance").map { data[it] })
    }

    /** Restart drops the link and the ring comes back; unbind unbinds ring and phone; unknown types are refused. */
    @Test
    fun executeOperationRestartsAndUnbindsTheRing() {
        val (host, ring) = connectedRing()
        assertEquals("SETTINGS_ERR", host.call("executeOperation", mapOf("type" to "format")).code)
        assertEquals(true, host.value("executeOperation", mapOf("type" to "restart")))
        assertTrue(host.idleUntil(Duration.ofSeconds(20)) { ring.feature<DeviceInfoFeature>().binds == 2 && state(host) == "authSuccess" })
        assertTrue("disconnected" in host.events("connectionStateChanged").map { it["state"] })

        assertEquals(true, host.value("executeOperation", mapOf("type" to "unbind")))
        assertEquals(listOf(4, 2), ring.feature<DeviceSetFeature>().requests)
        assertEquals(false, ring.feature<DeviceSetFeature>().bound)
        assertTrue(host.idleUntil(Duration.ofSeconds(5)) { state(host) == "disconnected" })
        assertEquals("", (host.value("getConnectionState") as Map<*, *>)["pairedDeviceMac"])
    }

    /** Without a connected ring the settings calls are answered with errors. */
    @Test
    fun settingsNeedAConnectedRing() {
        val host = host()
        assertEquals(true, host.value("initialize", mapOf("authKey" to RingHost.AUTH_KEY)))
        // getDeviceInfo answers at once; the queued calls are not admitted without a connection
        val codes = listOf("getDeviceInfo", "getBattery", "getFeatures", "setUserPrefs", "getMeasureInterval", "queryRealData")
            .map { host.call(it, mapOf<String, Any>()).code }
        assertEquals(listOf("SETTINGS_ERR") + List(5) { "SESSION_SUPERSEDED" }, codes)
    }
}
