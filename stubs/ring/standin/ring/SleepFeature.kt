/*
 * Ring stand-in: the stored nights of sleep, served for the day they end on (a night starting after 21:00
 * belongs to the next day); the phone acknowledges each packet before the next:
 *   CC 71 t6(day)                 -> CC 72 start4 + up to 20 stages of 8 bytes (no night that day: CC 76 at once)
 *   CC 73 ok                      -> the next CC 72, or CC 76 t6(day) at the end
 *   CC 77 (end taken)             -> nothing
 * start4: the night's first stage time in 32 bits (HealthRecordsFeature.packedTime). A stage as
 * BeSleepDataTwoUtil.parseSleepRaw reads it: 32 bits (0, year-2000 6, month 4, day 5, 16 unused), then
 * 32 bits (minute of that day 16, 11 unused, flag 1, mode 4: 1 light, 2 deep, 3 awake, 5 REM, 7 off).
 */
package standin.ring

import com.obdevex.aizo.util.AizoComUtil
import standin.ring.HealthRecordsFeature.Companion.bin
import standin.ring.HealthRecordsFeature.Companion.bitBytes
import standin.ring.HealthRecordsFeature.Companion.bytes
import standin.ring.HealthRecordsFeature.Companion.dayStart
import java.util.Calendar

class SleepFeature(private val ring: FakeRing) : RingFeature {
    /** A stage of a night: from [time] until the next stage (the last one ends the night). */
    data class Stage(val time: Long, val mode: Int)

    /** Each night as its stages, in time order. */
    val nights = mutableListOf<List<Stage>>()
    private val pending = ArrayDeque<ByteArray>()
    private var day = ByteArray(6)

    override fun onCommand(p: ByteArray): Boolean {
        when (FakeRing.hex(p, 2)) {
            "CC71" -> {
                day = p.copyOfRange(2, 8)
                val start = dayStart(AizoComUtil.getTimeLong(day))
                pending.clear()
                nights.filter { it.isNotEmpty() && endsOn(it.first().time) == start }.forEach { night ->
                    val head = byteArrayOf(0xCC.toByte(), 0x72) + bytes(HealthRecordsFeature.packedTime(night.first().time).toLong(), 4)
                    night.chunked(20).forEach { part -> pending += part.fold(head) { a, s -> a + stage(s) } }
                }
                next()
            }
            "CC73" -> next()
            "CC77" -> {}
            else -> return false
        }
        return true
    }

    private fun next() = ring.notify(pending.removeFirstOrNull() ?: (byteArrayOf(0xCC.toByte(), 0x76) + day))

    private fun endsOn(start: Long) =
        if (start > dayStart(start) + 21 * 3_600_000L) dayStart(start + 24 * 3_600_000L) else dayStart(start)

    private fun stage(s: Stage): ByteArray {
        val c = Calendar.getInstance().apply { timeInMillis = s.time }
        val date = "0" + bin(c.get(Calendar.YEAR) - 2000, 6) + bin(c.get(Calendar.MONTH) + 1, 4) +
            bin(c.get(Calendar.DAY_OF_MONTH), 5) + "0".repeat(16)
        val minute = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)
        val rest = bin(minute, 16) + "0".repeat(12) + bin(s.mode, 4)
        return bitBytes(date + rest)
    }
}
