package com.bravotia.ring_sdk

import com.bravotia.ring_sdk.adapter.AndroidRingSDKAdapter
import com.bravotia.ring_sdk.adapter.RingProcessOwner
import example.RingHost
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import standin.ring.FakeRing
import standin.ring.VoiceRecorderFeature
import java.io.File
import java.time.Duration

class VoiceRecordJobsTest : RingTestSupport() {
    /** The adapter is one per process: its files are those of the Application it was first initialized with. */
    private val files get() = File((RingProcessOwner.session.resource as AndroidRingSDKAdapter).appContext!!.filesDir, "voice_record")

    /** [n] Opus frames of 40 bytes, numbered from [from]. */
    private fun frames(n: Int, from: Int = 0) = List(n) { f -> ByteArray(40) { (f + from + it).toByte() } }

    /** The parameters set go to the ring and are read back from it; a bitrate the ring does not offer is refused. */
    @Test
    fun recordParamsAreSetOnTheRingAndReadBack() {
        val (host, ring) = connectedRing()
        val recorder = ring.feature<VoiceRecorderFeature>()
        assertEquals(true, host.call("setRecordParams", mapOf("bitrate" to 24000, "volume" to 7, "light" to 3)).value)
        assertEquals(listOf(7, 24000, 3), listOf(recorder.volume, recorder.bitrate, recorder.light))
        assertEquals(false, host.call("setRecordParams", mapOf("bitrate" to 20000, "volume" to 2, "light" to 1)).value)
        assertEquals(
            mapOf("bitrate" to 24000, "volume" to 7, "light" to 3, "bitrateList" to listOf("16000", "24000", "32000")),
            host.call("getRecordParams").value
        )
    }

    /** The recorder's storage: how many recordings it holds and their bytes. */
    @Test
    fun storageStatusCountsTheRecordingsHeld() {
        val (host, ring) = connectedRing()
        ring.feature<VoiceRecorderFeature>().apply { add(1_700_000_000, frames(3)); add(1_700_000_060, frames(5)) }
        assertEquals(mapOf("type" to 1, "fileCount" to 2, "totalSize" to 9 + 120 + 9 + 200),
            host.call("queryAudioStorageStatus", mapOf("type" to 1)).value)
    }

    /**
     * The ring's recordings come over the file transfer, several packets each, a lost packet asked for again;
     * each is saved as .opus and .ogg, listed newest first, and the ring lets go of them. The ring's recording state
     * comes as events.
     */
    @Test
    fun recordingsAreFetchedOverTheFileTransfer() {
        val (host, ring) = connectedRing()
        val recorder = ring.feature<VoiceRecorderFeature>()
        recorder.add(1_700_000_000, frames(6))
        recorder.add(1_700_000_060, frames(12, 1))
        recorder.lost += 2
        val held = recorder.recordings.map { it.bytes }
        files.deleteRecursively()

        assertEquals(true, host.call("fetchAudioFiles", mapOf("continueSync" to false)).value)
        assertEquals(listOf(1, 4), host.events("audioReceiveCompletion").map { it["status"] })
        val progress = host.events("audioReceiveProgress")
        assertEquals(listOf(1 to 2, 2 to 2), progress.map { it["currentFileIndex"] to it["totalFiles"] }.filter { it.second != 0 }.distinct())
        assertTrue(progress.any { it["currentFileIndex"] == 2 && it["currentPacket"] == 100 })
        assertTrue(recorder.recordings.isEmpty())
        assertTrue(ring.received.any { FakeRing.hex(it, 2) == "AC23" && it[10].toInt() == 2 && it[11].toInt() == 0 }) // lost packet asked again

        val list = host.call("getAudioFileList").value as List<*>
        val opus = list.map { File((it as Map<*, *>)["filePath"] as String) }
        assertEquals(2, opus.size)
        assertArrayEquals(held[1], opus[0].readBytes())
        assertArrayEquals(held[0], opus[1].readBytes())
        val ogg = opus.map { File(it.path.removeSuffix(".opus") + ".ogg") }
        assertTrue(host.idleUntil(Duration.ofSeconds(5)) { ogg.all { it.exists() } }) // converted after the reply
        assertTrue(ogg.all { it.readBytes().copyOf(4).contentEquals("OggS".toByteArray()) })

        recorder.record(1_700_000_120, frames(2))
        assertTrue(host.idleUntil(Duration.ofSeconds(5)) { host.events("audioRecordStatus").size == 2 })
        assertEquals(setOf(1, 0), host.events("audioRecordStatus").map { it["status"] }.toSet()) // notifications are handled in parallel
    }

    /** The recorder's calls need a connected ring: here the ring is out of range, the link still being sought. */
    @Test
    fun recorderCallsNeedAConnectedRing() {
        val ring = FakeRing(MAC, "RING-A1").apply { inRange = false }.install()
        val host = host()
        assertEquals(true, host.call("initialize", mapOf("authKey" to RingHost.AUTH_KEY)).value)
        assertEquals(true, host.call("connect", mapOf("macAddress" to ring.mac)).value)
        for (method in listOf("getRecordParams", "setRecordParams", "queryAudioStorageStatus", "fetchAudioFiles")) {
            val reply = host.call(method, emptyMap<String, Any>())
            assertEquals(method, "AUDIO_ERR" to "Ring not connected", reply.code to reply.message)
        }
    }
}
