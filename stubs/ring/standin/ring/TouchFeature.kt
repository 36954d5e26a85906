/*
 * Ring stand-in: the touch settings (TouchTasks, 3A 01..0A) kept as the ring's own state, and touches on the ring.
 *   3A 01                         -> 7A 01 switch mode(2, big-endian)        3A 02 switch mode(2) -> 7A 02 1
 *   3A 03                         -> 7A 03 eventReport                       3A 04 on             -> 7A 04 1
 *   3A 05                         -> 7A 05 sleepSwitch                       3A 06 on             -> 7A 06 1
 *   3A 07                         -> 7A 07 sensitivity (0 medium, 1 fast, 2 slow) 3A 08 mode -> 7A 08 1
 *   3A 09                         -> 7A 09 workState (0 awake, 1 sleep)      3A 0A state          -> 7A 0A 1
 * touch(codes): the ring reports touches, 81 61 + n × (time(6) + code(2, big-endian)); the phone answers
 * 81 62 status (1 taken, 2 invalid), kept in [touchAcks].
 */
package standin.ring

import com.obdevex.aizo.util.AizoComUtil

class TouchFeature(private val ring: FakeRing) : RingFeature {
    var touchSwitch = 0
    var touchMode = 0
    var eventReport = 0
    var sleepSwitch = 0
    var sensitivity = 1
    var workState = 0
    val touchAcks = mutableListOf<Int>()

    override fun onCommand(p: ByteArray): Boolean {
        val u = { k: Int -> p[k].toInt() and 0xFF }
        when (FakeRing.hex(p, 2)) {
            "3A01" -> ring.notify(byteArrayOf(0x7A, 0x01, touchSwitch.toByte()) + FakeRing.u16b(touchMode))
            "3A02" -> { touchSwitch = u(2); touchMode = FakeRing.u16(p, 3); ok(0x02) }
            "3A03" -> value(0x03, eventReport)
            "3A04" -> { eventReport = u(2); ok(0x04) }
            "3A05" -> value(0x05, sleepSwitch)
            "3A06" -> { sleepSwitch = u(2); ok(0x06) }
            "3A07" -> value(0x07, sensitivity)
            "3A08" -> { sensitivity = u(2); ok(0x08) }
            "3A09" -> value(0x09, workState)
            "3A0A" -> { workState = u(2); ok(0x0A) }
            "8162" -> touchAcks += u(2)
            else -> return false
        }
        return true
    }

    /** Touches on the ring, reported at [timeMillis]. */
    fun touch(vararg codes: Int, timeMillis: Long = System.currentTimeMillis()) = ring.notify(
        byteArrayOf(0x81.toByte(), 0x61) + codes.map { AizoComUtil.getTimeByte(timeMillis) + FakeRing.u16b(it) }
            .fold(ByteArray(0)) { a, b -> a + b }
    )

    private fun value(cmd: Int, v: Int) = ring.notify(byteArrayOf(0x7A, cmd.toByte(), v.toByte()))
    private fun ok(cmd: Int) = value(cmd, 1)
}
