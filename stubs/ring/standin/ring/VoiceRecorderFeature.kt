/*
 * Ring stand-in: the voice recorder - its recording parameters, its storage and the recordings it holds, served
 * over the file transfer (BeDataSend / BeFileTransferWithRfbpUtil), answered from its own state.
 *   3A 10                         -> 7A 10 volume bitrate(2 LE) n n×bitrate(2 LE) light
 *   3A 11 volume bitrate(2 LE) light -> 7A 11 status (1 set, 0 refused: a bitrate not in [bitrates])
 *   3A 0F type                    -> 7A 0F type count(2) bytes(4): type 1 counts the recordings held, others none
 *   AC 21 trans type time(4) first(4) FF×4 (trans 1: the oldest recording, 2: the one of that time)
 *     -> AC 22 type time(4) total(4) no(4) last len(2) resend index/count(12+12 bits) 00 00 data, one packet a
 *        notification from packet `first`, then AC 24 type time(4) total(4) checksum(8) more; nothing held:
 *        AC 24 with time 0 and total 0
 *   AC 23 type time(4) no(4) status (0: send packet `no` again, 1: all received -> AC 24 again)
 *   AC 25 type time(4) status      (1: received, the ring lets go of the recording)
 * A recording is a 9-byte header (LE: version, channels, sample rate(2), frame ms, frame size(2), bitrate(2))
 * and the Opus frames the ring is given; record() also reports its working state (AA 11 01 state secondsLeft(2):
 * state 1 recording, 0 stopped). Times are seconds.
 */
package standin.ring

class VoiceRecorderFeature(private val ring: FakeRing) : RingFeature {
    class Recording(val time: Long, val bytes: ByteArray)

    var volume = 5
    var bitrate = 16000
    var light = 0
    val bitrates = mutableListOf(16000, 24000, 32000)
    var sampleRate = 16000
    var frameMs = 20
    /** Recording time the ring has room for. */
    var secondsLeft = 3600
    /** Oldest first. */
    val recordings = mutableListOf<Recording>()
    /** Packet numbers lost in the air when a file is sent in a row (the phone then asks for each again, AC 23). */
    val lost = mutableSetOf<Int>()

    /** Files of the sync under way: how many it holds and the index of the one being sent. */
    private var syncFiles = 0
    private var syncIndex = 0
    private var sending: Recording? = null

    /** A recording of [frames] (equal size), made at [time], held until the phone has it. */
    fun add(time: Long, frames: List<ByteArray>) {
        val header = byteArrayOf(1, 1) + le16(sampleRate) + byteArrayOf(frameMs.toByte()) + le16(frames[0].size) + le16(bitrate)
        recordings += Recording(time, frames.fold(header, ByteArray::plus))
    }

    /** The ring records by itself: it reports recording, then stopped. */
    fun record(time: Long, frames: List<ByteArray>) {
        ring.notify(byteArrayOf(0xAA.toByte(), 0x11, 1, 1) + FakeRing.u16b(secondsLeft))
        add(time, frames)
        secondsLeft -= frames.size * frameMs / 1000
        ring.notify(byteArrayOf(0xAA.toByte(), 0x11, 1, 0) + FakeRing.u16b(secondsLeft))
    }

    override fun onCommand(p: ByteArray): Boolean {
        when (FakeRing.hex(p, 2)) {
            "3A10" -> ring.notify(byteArrayOf(0x7A, 0x10, volume.toByte()) + le16(bitrate) + byteArrayOf(bitrates.size.toByte()) +
                    bitrates.fold(ByteArray(0)) { a, b -> a + le16(b) } + byteArrayOf(light.toByte()))
            "3A11" -> {
                val ok = u16le(p, 3) in bitrates
                if (ok) { volume = p[2].toInt() and 0xFF; bitrate = u16le(p, 3); light = p[5].toInt() and 0xFF }
                ring.notify(byteArrayOf(0x7A, 0x11, if (ok) 1 else 0))
            }
            "3A0F" -> {
                val held = if (p[2].toInt() == 1) recordings else emptyList()
                ring.notify(byteArrayOf(0x7A, 0x0F, p[2]) + FakeRing.u16b(held.size) + be32(held.sumOf { it.bytes.size }.toLong()))
            }
            "AC21" -> send(p[2].toInt(), be32(p, 4), be32(p, 8).toInt())
            "AC23" -> sending?.let { if (p[11].toInt() == 0) ring.notify(packet(it, be32(p, 7).toInt(), true)) else ring.notify(end(it)) }
            "AC25" -> if (p[7].toInt() == 1 && recordings.removeIf { it.time == be32(p, 3) }) syncIndex++
            else -> return false
        }
        return true
    }

    private fun send(trans: Int, time: Long, first: Int) {
        if (trans == 1 && syncIndex >= syncFiles) { syncFiles = recordings.size; syncIndex = 0 }
        val rec = if (trans == 2) recordings.firstOrNull { it.time == time } else recordings.firstOrNull()
        sending = rec
        if (rec == null) {
            ring.notify(byteArrayOf(0xAC.toByte(), 0x24, 1) + be32(if (trans == 2) time else 0) + ByteArray(13))
            return
        }
        for (no in first.coerceAtLeast(1)..total(rec)) if (no !in lost) ring.notify(packet(rec, no, false))
        ring.notify(end(rec))
    }

    /** Data bytes a packet carries: one notification (MTU - 3) holds the whole frame (8 bytes) with the 24-byte header. */
    private fun chunk() = ring.mtu - 3 - 8 - 24

    private fun total(rec: Recording) = (rec.bytes.size + chunk() - 1) / chunk()

    private fun packet(rec: Recording, no: Int, resend: Boolean): ByteArray {
        val data = rec.bytes.copyOfRange((no - 1) * chunk(), minOf(no * chunk(), rec.bytes.size))
        val files = (syncIndex shl 12) or syncFiles
        return byteArrayOf(0xAC.toByte(), 0x22, 1) + be32(rec.time) + be32(total(rec).toLong()) + be32(no.toLong()) +
                byteArrayOf(if (no == total(rec)) 1 else 0) + FakeRing.u16b(data.size) + byteArrayOf(if (resend) 1 else 0) +
                byteArrayOf((files shr 16).toByte(), (files shr 8).toByte(), files.toByte(), 0, 0) + data
    }

    /** The end: the checksum is the sum of the file's 16-bit BE words before its last two bytes, mod 65536. */
    private fun end(rec: Recording): ByteArray {
        val b = rec.bytes
        val sum = (0 until (b.size - 1) / 2).sumOf { FakeRing.u16(b, it * 2).toLong() } % 65536
        return byteArrayOf(0xAC.toByte(), 0x24, 1) + be32(rec.time) + be32(total(rec).toLong()) + ByteArray(4) + be32(sum) +
                byteArrayOf(if (recordings.size > 1) 1 else 0)
    }

    private fun le16(v: Int) = byteArrayOf(v.toByte(), (v shr 8).toByte())
    private fun u16le(b: ByteArray, i: Int) = (b[i].toInt() and 0xFF) or ((b[i + 1].toInt() and 0xFF) shl 8)
    private fun be32(v: Long) = byteArrayOf((v shr 24).toByte(), (v shr 16).toByte(), (v shr 8).toByte(), v.toByte())
    private fun be32(b: ByteArray, i: Int) = (i until i + 4).fold(0L) { a, k -> (a shl 8) or (b[k].toLong() and 0xFF) }
}
