/*
 * Tests the host's alarm, vibration, warning and notification-record calls against FakeRing. Each
 * test connects through connectedRing, calls a host method by name with a map of arguments, and
 * checks the returned value or the error code and message, often together with the state the ring
 * feature holds.
 */
package com.bravotia.ring_sdk

import android.content.Context
import example.RingHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import standin.ring.AlarmFeature
import standin.ring.FakeRing
import standin.ring.AlarmFeature.Alarm
import standin.ring.VibrationExperienceFeature
import standin.ring.VibrationSettingsFeature

class AlarmVibrationJobsTest : RingTestSupport() {

    /** A new alarm, an edit, a switch-off and deletes (ids clamped to 1..5) change what the ring holds. */
    @Test
    fun alarmsAreKeptOnTheRing() {
        val (host, ring) = connectedRing()
        // held is the ring's live alarm list, preloaded with id 2, so the later setAlarm with
        // index 2 edits it rather than adding one.
        val held = ring.feature<AlarmFeature>().alarms.apply { add(Alarm(2, 1, 0x1F, 7, 30, 5, "Work")) }
        // Index 0 is clamped to id 1; repeatDays 65 sets bits 0 and 6.
        val gym = mapOf("index" to 0, "hour" to 6, "minute" to 45, "repeatDays" to 65, "duration" to 10, "enabled" to true, "name" to "Gym")
        assertEquals(true, host.call("setAlarm", gym).value)
        // No duration is given, and the expected results show the alarm keeping its held duration
        // of 5.
        assertEquals(true, host.call("setAlarm", mapOf("index" to 2, "hour" to 8, "minute" to 0, "repeatDays" to 0x1F, "enabled" to true, "name" to "Work")).value)
        assertEquals(true, host.call("enableAlarm", mapOf("index" to 2, "enabled" to false)).value)
        // Gym was added as id 1 before Work, and the switch-off left Work with enabled 0.
        assertEquals(listOf(Alarm(1, 1, 65, 6, 45, 10, "Gym"), Alarm(2, 0, 0x1F, 8, 0, 5, "Work")), held)
        // Read back, Gym shows index 1 instead of 0, and Work shows its kept duration 5 and
        // enabled false.
        assertEquals(listOf(gym - "index" + ("index" to 1), mapOf("index" to 2, "hour" to 8, "minute" to 0, "repeatDays" to 0x1F,
            "duration" to 5, "enabled" to false, "name" to "Work")), host.call("getAlarms").value)

        // Index 9 is clamped to 5, and with no alarm 5 on the ring the delete answers false.
        assertEquals(false, host.call("deleteAlarm", mapOf("index" to 9)).value) // id 5: the ring holds none
        // -3 is clamped to id 1, which removes Gym and leaves only id 2.
        assertEquals(true, host.call("deleteAlarm", mapOf("index" to -3)).value) // id 1
        assertEquals(listOf(2), held.map { it.id })
        // A missing id answers with the ALARM_ERR code, and its message names the id.
        assertEquals("ALARM_ERR" to "Alarm id=4 not found", host.call("enableAlarm", mapOf("index" to 4)).let { it.code to it.message })
    }

    /** The ring receives the vibration command; its refusal is answered as false. */
    @Test
    fun testVibrationReachesTheRing() {
        val (host, ring) = connectedRing()
        val vibration = ring.feature<VibrationExperienceFeature>()
        assertEquals(true, host.call("testVibration", mapOf("type" to 2)).value)
        vibration.vibrates = false
        // The ring refuses type 3; the list below shows that only the accepted type 2 was
        // recorded.
        assertEquals(false, host.call("testVibration", mapOf("type" to 3)).value)
        assertEquals(listOf(2), vibration.vibrations)
    }

    /** Warnings set per type are read back for one type or all. */
    @Test
    fun healthWarningsAreSetAndRead() {
        val (host, _) = connectedRing()
        val heart = mapOf("type" to 1, "highSwitchOn" to true, "highThreshold" to 150, "lowSwitchOn" to false, "lowThreshold" to 40)
        val spo2 = mapOf("type" to 2, "highSwitchOn" to false, "highThreshold" to 0, "lowSwitchOn" to true, "lowThreshold" to 90)
        assertEquals(true, host.call("setHealthWarning", heart).value)
        assertEquals(true, host.call("setHealthWarning", spo2).value)
        // A type filter returns only that type's warning; with no type, both are returned in type
        // order.
        assertEquals(listOf(spo2), host.call("getHealthWarnings", mapOf("type" to 2)).value)
        assertEquals(listOf(heart, spo2), host.call("getHealthWarnings").value)
    }

    /** Vibration switches and a vibration pattern are set and read back. */
    @Test
    fun vibrationSwitchesAndPatternsAreSetAndRead() {
        val (host, ring) = connectedRing()
        // Presets a pattern for index 1, which must not appear when index 2 is queried.
        ring.feature<VibrationSettingsFeature>().modes[1] = listOf(3, 5, 5)
        val switches = listOf(mapOf("type" to 1, "isOn" to true), mapOf("type" to 3, "isOn" to false))
        assertEquals(true, host.call("setVibrationSwitches", mapOf("switches" to switches)).value)
        assertEquals(switches, host.call("getVibrationSwitches").value)

        assertEquals(true, host.call("setVibrationConfig", mapOf("index" to 2, "times" to 4, "duration" to 6, "interval" to 3)).value)
        // modeNo is read back equal to the index that was set.
        assertEquals(listOf(mapOf("index" to 2, "modeNo" to 2, "times" to 4, "duration" to 6, "interval" to 3)),
            host.call("getVibrationConfig", mapOf("index" to 2)).value)
    }

    /** The records are the log of notifications sent to the ring; a broken log is answered with its error. */
    @Test
    fun notificationRecordsComeFromTheVibrationLog() {
        val (host, _) = connectedRing()
        // The host reads the record log as a JSON array from SharedPreferences file
        // "FlutterSharedPreferences", key "flutter.vibration_log".
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        prefs.edit().putString("flutter.vibration_log",
            """[{"appName":"WhatsApp","packageName":"com.whatsapp","notifTitle":"Anna","notifBody":"hi","timestamp":1700000000}]""").commit()
        assertEquals(listOf(mapOf("appName" to "WhatsApp", "packageName" to "com.whatsapp", "notifTitle" to "Anna", "notifBody" to "hi",
            "timestamp" to 1700000000)), host.call("getNotificationRecords").value)
        prefs.edit().putString("flutter.vibration_log", "{").commit()
        // Malformed JSON makes the call answer the VIBRATION_ERR code instead of a list.
        assertEquals("VIBRATION_ERR", host.call("getNotificationRecords").code)
    }

    /** While the ring is out of reach, the alarm and vibration calls answer their scene's error. */
    @Test
    fun callsWithoutRingAnswerTheirErrors() {
        val host = host()
        assertEquals(true, host.call("initialize", mapOf("authKey" to RingHost.AUTH_KEY)).value)
        // inRange false keeps the ring unreachable, yet initialize and connect still answer true.
        assertEquals(true, host.call("connect", mapOf("macAddress" to FakeRing(MAC, "RING-A1").apply { inRange = false }.install().mac)).value)
        // Each feature reports its own error code with the message "Ring not connected".
        assertEquals("ALARM_ERR" to "Ring not connected", host.call("getAlarms").let { it.code to it.message })
        assertEquals("VIBRATION_ERR" to "Ring not connected", host.call("testVibration", mapOf("type" to 1)).let { it.code to it.message })
    }
}
