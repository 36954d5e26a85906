/*
 * Ring stand-in: the emotion (PPI) parts, answered from the ring's own state.
 *   21 10 0C                         -> 21 20 0C interval(s, BE16) default(s, BE16)
 *   21 11 0C seconds(BE16)           -> 21 21 0C 1 (stored)
 *   AC 13 01 0B wear mode secs(2) .. -> AC 14 01 0B 1, then the beats in [ppi] as CC 2B frames (data type 162:
 *                                       ppi ms BE16), [samplesPerPacket] a frame; the measurement runs until stopped
 *   AC 11                            -> AC 12 status(1 measuring) type(2) start time(8, ms)
 *   AC 15 01 0B                      -> AC 16 01 0B 1 (0 when no PPI measurement runs)
 *   CC 21 day(6) 06 ackFreq start(2) -> the stored [records] of that day as raw-data packets CC 22 (each record:
 *                                       len(2) time(6) width 2, coefficient 1, 6 zero bytes, ppi BE16...), the
 *                                       first ackFreq of them
 *   CC 23 day(6) 06 next(2)          -> past the last packet: CC 24 day(6) 06 lastPkt(2) checksum(2); else the
 *                                       next ackFreq packets from next on
 */
package standin.ring

import com.obdevex.aizo.util.AizoComUtil
import java.util.Calendar

class EmotionFeature(private val ring: FakeRing) : RingFeature {
    var intervalSeconds = 600
    var defaultIntervalSeconds = 600
    /** The beats (ms between them) the ring measures once a PPI measurement starts. */
    var ppi = listOf<Int>()
    var samplesPerPacket = 8
    var measuring = false
    var measureStart = 0L
    /** Stored PPI measurements: start time (ms) and beats (ms). */
    val records = mutableListOf<Pair<Long, List<Int>>>()
    /** The raw-data packets being sent, and the end packet that follows the phone's last ACK. */
    private var packets = listOf<ByteArray>()
    private var endPacket: ByteArray? = null
    private var window = 5

    override fun onCommand(p: ByteArray): Boolean {
        when (FakeRing.hex(p, 2)) {
            "2110" -> if (p.size >= 3 && p[2] == PPI) ring.notify(byteArrayOf(0x21, 0x20, PPI) + be(intervalSeconds, 2) + be(defaultIntervalSeconds, 2)) else return false
            "2111" -> if (p.size >= 5 && p[2] == PPI) {
                intervalSeconds = FakeRing.u16(p, 3)
                ring.notify(byteArrayOf(0x21, 0x21, PPI, 1))
            } else return false
            "AC13" -> if (p.size >= 4 && FakeRing.u16(p, 2) == MOOD) {
                measuring = true
                measureStart = System.currentTimeMillis()
                ring.notify(byteArrayOf(0xAC.toByte(), 0x14) + be(MOOD, 2) + 1)
                ppi.chunked(samplesPerPacket).forEachIndexed { n, beats -> ring.notify(ppiFrame(n, beats)) }
            } else return false
            "AC11" -> ring.notify(byteArrayOf(0xAC.toByte(), 0x12, if (measuring) 1 else 0) + be(if (measuring) MOOD else 0, 2) + be(if (measuring) measureStart else 0, 8))
            "AC15" -> if (p.size >= 4 && FakeRing.u16(p, 2) == MOOD) {
                ring.notify(byteArrayOf(0xAC.toByte(), 0x16) + be(MOOD, 2) + (if (measuring) 1 else 0).toByte())
                measuring = false
            } else return false
            "CC21" -> if (p.size >= 9 && p[8].toInt() == 6) sendDay(p.copyOfRange(2, 8), p[9].toInt().coerceAtLeast(1)) else return false
            "CC23" -> if (p.size >= 11 && p[8].toInt() == 6) acked(FakeRing.u16(p, 9)) else return false
            "CC25" -> if (p.size >= 9 && p[8].toInt() == 6) Unit else return false
            else -> return false
        }
        return true
    }

    /** One CC2B frame: the n-th packet of the measurement, its beats as 2-byte samples. */
    private fun ppiFrame(n: Int, beats: List<Int>): ByteArray {
        val shift = ppi.take(n * samplesPerPacket).sum()
        return byteArrayOf(0xCC.toByte(), 0x2B) + be(measureStart, 8) + byteArrayOf(162.toByte(), 0, 1, 2, beats.size.toByte()) +
            be(n + 1, 4) + be(shift, 4) + 1 + beats.fold(ByteArray(0)) { a, b -> a + be(b, 2) }
    }

    /** The records of the day [day] (6-byte time) names, as raw-data packets, [ackFreq] before each ACK. */
    private fun sendDay(day: ByteArray, ackFreq: Int) {
        val start = AizoComUtil.getTimeLong(day)
        val end = Calendar.getInstance().apply { timeInMillis = start; add(Calendar.DAY_OF_MONTH, 1) }.timeInMillis
        val data = records.filter { it.first in start until end }.fold(ByteArray(0)) { a, (time, beats) ->
            a + be(16 + beats.size * 2, 2) + AizoComUtil.getTimeByte(time) + 2 + 1 + ByteArray(6) + beats.fold(ByteArray(0)) { x, b -> x + be(b, 2) }
        }
        val chunks = if (data.isEmpty()) listOf(data) else data.toList().chunked(180).map { it.toByteArray() }
        packets = chunks.mapIndexed { i, c ->
            byteArrayOf(0xCC.toByte(), 0x22) + day + 6 + 5 + be(1, 2) + be(i + 1, 2) + (if (i == chunks.size - 1) 1 else 0).toByte() + c.size.toByte() + c
        }
        endPacket = byteArrayOf(0xCC.toByte(), 0x24) + day + 6 + be(chunks.size, 2) + be(data.sumOf { it.toInt() and 0xFF } and 0xFFFF, 2)
        window = ackFreq
        acked(1)
    }

    /** The phone has all packets before [next]: the end once all are in, else the rest again. */
    private fun acked(next: Int) {
        if (next > packets.size) endPacket?.let { ring.notify(it); endPacket = null }
        else packets.drop(next - 1).take(window).forEach { ring.notify(it) }
    }

    private fun be(v: Long, n: Int) = ByteArray(n) { (v shr (8 * (n - 1 - it))).toByte() }
    private fun be(v: Int, n: Int) = be(v.toLong(), n)
    private operator fun ByteArray.plus(b: Int) = this + b.toByte()

    companion object {
        const val PPI: Byte = 0x0C
        /** Constant.MEASURE_TYPE_MOOD: the emotion (PPI) measurement. */
        const val MOOD = 0x10B
    }
}
