package com.bravotia.ring_sdk

import android.media.MediaFormat
import android.media.MediaPlayer
import com.bravotia.ring_sdk.adapter.AndroidRingSDKAdapter
import com.bravotia.ring_sdk.adapter.RingProcessOwner
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

class AudioJobsTest : RingTestSupport() {
    /** The adapter is one per process: its files are those of the Application it was first initialized with. */
    private val files get() = (RingProcessOwner.session.resource as AndroidRingSDKAdapter).appContext!!.filesDir
    /** The calls go through the command queue, which admits them for the current ring session. */
    private fun initialized() = connectedRing().first

    /** Three 40-byte Opus frames of 20 ms at 16 kHz mono. */
    private val frames = List(3) { f -> ByteArray(40) { (f * 40 + it).toByte() } }

    /** A recording as the voice-record code stores it: 9-byte LE header, then equal-size Opus frames. */
    private fun recording(name: String): File {
        val header = ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN)
            .put(1).put(1).putShort(16000).put(20).putShort(40).putShort(16).array()
        return File(files, "voice_record/$name").apply { parentFile!!.mkdirs(); writeBytes(header + frames.reduce(ByteArray::plus)) }
    }

    /** Ogg's page CRC: CRC-32, polynomial 0x04C11DB7, MSB first, start 0, no final XOR, CRC field as zeros. */
    private fun oggCrc(page: ByteArray) = page.foldIndexed(0) { i, acc, b ->
        var c = acc xor ((if (i in 22..25) 0 else b.toInt() and 0xFF) shl 24)
        repeat(8) { c = if (c < 0) (c shl 1) xor 0x04C11DB7 else c shl 1 }
        c
    }

    /** The recording becomes an Ogg stream (headers, one page per frame, EOS, valid CRCs) and its decode 16 kHz PCM. */
    @Test
    fun recordingIsConvertedToOggAndDecodedToPcm() {
        val host = initialized()
        val opus = recording("rec1.opus")
        val oggPath = host.call("convertOpusToOgg", opus.path).value as String
        assertEquals(File(files, "voice_record_ogg/rec1.ogg").path, oggPath)

        val ogg = ByteBuffer.wrap(File(oggPath).readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        val pages = mutableListOf<Pair<ByteArray, Long>>()
        while (ogg.hasRemaining()) {
            val start = ogg.position()
            val segments = ogg.get(start + 26).toInt()
            val size = 27 + segments + (0 until segments).sumOf { ogg.get(start + 27 + it).toInt() and 0xFF }
            val page = ByteArray(size).also { ogg.get(it) }
            assertEquals("OggS", String(page, 0, 4))
            assertEquals(ByteBuffer.wrap(page, 22, 4).order(ByteOrder.LITTLE_ENDIAN).int, oggCrc(page))
            pages += page.copyOfRange(27 + segments, size) to ByteBuffer.wrap(page, 6, 8).order(ByteOrder.LITTLE_ENDIAN).long
        }
        assertEquals(listOf("OpusHead", "OpusTags"), pages.take(2).map { String(it.first, 0, 8) })
        frames.forEachIndexed { i, f -> assertArrayEquals(f, pages[2 + i].first); assertEquals(960L * (i + 1), pages[2 + i].second) }
        assertEquals(6, pages.size)

        // Robolectric's MediaExtractor reads no container: it serves the track registered for the path.
        // Its MediaCodec decodes nothing: it copies input to output, so the "decoded" 48 kHz samples are ours.
        val samples = shortArrayOf(100, 200, 300, 400, 500, 600)
        val pcm48k = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).apply { samples.forEach { putShort(it) } }.array()
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(oggPath),
            MediaFormat.createAudioFormat("audio/opus", 48000, 1), pcm48k)
        val pcmPath = host.call("decodeOpusToPcm", opus.path).value as String
        assertEquals(File(files, "voice_record_pcm/rec1_16k.pcm").path, pcmPath)
        assertArrayEquals(byteArrayOf(100, 0, 144.toByte(), 1), File(pcmPath).readBytes())

        assertEquals(null, host.call("convertOpusToOgg", File(files, "voice_record/none.opus").path).value)
        assertEquals(null, host.call("decodeOpusToPcm", File(files, "voice_record/none.opus").path).value)
    }

    /** Play starts a MediaPlayer on the converted file; pause, resume and stop act on it. */
    @Test
    fun playbackActsOnThePlayerOfTheConvertedFile() {
        val host = initialized()
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _: MediaPlayer, shadow -> players += shadow }
        val ogg = DataSource.toDataSource(File(files, "voice_record_ogg/rec2.ogg").path)
        ShadowMediaPlayer.addMediaInfo(ogg, ShadowMediaPlayer.MediaInfo(1000, 0))
        assertEquals(false, host.call("pauseOpusPlayback").value)
        assertEquals(false, host.call("playOpusFile", File(files, "voice_record/none.opus").path).value)

        assertEquals(true, host.call("playOpusFile", recording("rec2.opus").path).value)
        val player = players.single()
        assertEquals(ogg, player.dataSource)
        assertEquals(State.STARTED, player.state)
        assertEquals(true, host.call("pauseOpusPlayback").value)
        assertEquals(State.PAUSED, player.state)
        assertEquals(true, host.call("resumeOpusPlayback").value)
        assertEquals(State.STARTED, player.state)
        assertEquals(true, host.call("stopOpusPlayback").value)
        assertEquals(State.END, player.state)
        assertEquals(false, host.call("stopOpusPlayback").value)
    }

    /** The recordings folder is emptied. */
    @Test
    fun clearAudioCacheEmptiesTheRecordings() {
        val host = initialized()
        recording("rec3.opus")
        assertEquals(1, (host.call("getAudioFileList").value as List<*>).size)
        assertEquals(true, host.call("clearAudioCache").value)
        assertFalse(File(files, "voice_record").exists())
        assertEquals(emptyList<Any>(), host.call("getAudioFileList").value)
    }
}
