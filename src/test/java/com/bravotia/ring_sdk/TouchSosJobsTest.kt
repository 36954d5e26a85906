package com.bravotia.ring_sdk

import example.RingHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import standin.ring.FakeRing
import standin.ring.SosFeature
import standin.ring.TouchFeature
import java.time.Duration

class TouchSosJobsTest : RingTestSupport() {

    /** Each touch setting is set on the ring and read back from it. */
    @Test
    fun touchSettingsAreSetAndRead() {
        val (host, ring) = connectedRing()
        assertEquals(true, host.call("setTouchState", mapOf("mode" to 2, "enabled" to true)).value)
        assertEquals(mapOf("currentMode" to 2, "isModeEnabled" to true, "isTouchEnabled" to true), host.call("getTouchState").value)
        // Sensitivity is set twice, so the ring ends up holding the last value, "slow". Working
        // state uses the "state" key, and sensitivity uses "mode".
        for ((name, value) in listOf("TouchSensitivity" to "medium", "TouchSensitivity" to "slow", "TouchWorkingState" to "sleep")) {
            assertEquals(true, host.call("set$name", mapOf((if (name == "TouchSensitivity") "mode" else "state") to value)).value)
            assertEquals(value, host.call("get$name").value)
        }
        for (name in listOf("TouchSleepStatus", "TouchEventReporting")) {
            assertEquals(true, host.call("set$name", mapOf("enabled" to true)).value)
            assertEquals(true, host.call("get$name").value)
        }
        // These are the ring's raw fields after all the setters: the touch switch on with mode 2,
        // sleep on, the sensitivity as stored for "slow", working state sleep, and event reporting
        // on.
        assertEquals(listOf(1, 2, 1, 2, 1, 1), with(ring.feature<TouchFeature>()) { listOf(touchSwitch, touchMode, sleepSwitch, sensitivity, workState, eventReport) })
        assertEquals(true, host.call("isAssistiveTouchRunning").value)
    }

    /** Touches on the ring arrive as touchEvent, and the ring is answered. */
    @Test
    fun touchOnTheRingArrivesAsEvent() {
        val (host, ring) = connectedRing()
        val touch = ring.feature<TouchFeature>()
        // The two raw codes are 0x0102 = 258 and 0x0104 = 260, and they must map to doubleTap and
        // slideUp.
        touch.touch(0x0102, 0x0104, timeMillis = 1_700_000_000_000)
        // This waits until both gestures have arrived and the ring has received its answer.
        assertTrue(host.idleUntil(Duration.ofSeconds(5)) { host.events("touchEvent").size == 2 && touch.touchAcks.isNotEmpty() })
        assertEquals(listOf("doubleTap" to 258, "slideUp" to 260), host.events("touchEvent").map { it["gesture"] to it["rawCode"] })
        assertEquals(1_700_000_000_000, host.events("touchEvent")[0]["timestamp"])
        // A single answer, holding 1, is sent for the touch report.
        assertEquals(listOf(1), touch.touchAcks)
    }

    /** The SOS switch is set on the ring and read back. */
    @Test
    fun sosSwitchIsSetAndRead() {
        val (host, ring) = connectedRing()
        assertEquals(true, host.call("setSOSState", mapOf("enabled" to true)).value)
        assertEquals(1, ring.feature<SosFeature>().sos)
        assertEquals(mapOf("enabled" to true, "hidCount" to 0), host.call("getSOSState").value)
    }

    /** While the ring is out of reach, the touch and SOS calls answer their scene's error. */
    @Test
    fun callsWithoutRingAnswerTheirErrors() {
        val host = host()
        assertEquals(true, host.call("initialize", mapOf("authKey" to RingHost.AUTH_KEY)).value)
        // The ring is installed but out of range, so connect still returns true while the link is
        // never made.
        assertEquals(true, host.call("connect", mapOf("macAddress" to FakeRing(MAC, "RING-A1").apply { inRange = false }.install().mac)).value)
        assertEquals("TOUCH_ERR" to "Ring not connected", host.call("getTouchState").let { it.code to it.message })
        assertEquals("SOS_ERR" to "Ring not connected", host.call("setSOSState", mapOf("enabled" to true)).let { it.code to it.message })
    }
}
