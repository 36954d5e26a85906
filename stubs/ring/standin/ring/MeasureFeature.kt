/*
 * Ring stand-in: spot measurements (ServiceSdkCommandV2.instantMeasurement), answered from the ring's own readings.
 *   31 51 type 01 (start)         -> 71 51 type 01, then the reading and the final result:
 *       type 1 heart rate  -> 71 71 t6 bpm            then 71 52 01 01 11 t6 bpm
 *       type 2 SpO2        -> 72 72 t6 percent        then 71 52 02 01 12 t6 percent
 *       type 6 temperature -> 71 75 t6 body2 env2 (tenths of a degree) then 71 52 06 01 13 t6 body2 env2
 *       type 9 stress      -> 71 72 t6 stress         then 71 52 09 01 14 t6 stress
 *     (a type the ring cannot measure: 71 51 type 00, nothing else)
 *   31 51 type 02 (stop)          -> 71 51 type 01
 * [measuring] holds the types started and not stopped; [stops] every stop asked for.
 */
package standin.ring

import com.obdevex.aizo.util.AizoComUtil

class MeasureFeature(private val ring: FakeRing) : RingFeature {
    var heartRate = 72
    var spo2 = 98
    var stress = 35
    var bodyTemp = 36.5
    var envTemp = 24.0
    /** false: the ring acknowledges a start but sends no reading (the user is still waiting for it). */
    var reports = true
    val measuring = mutableSetOf<Int>()
    val stops = mutableListOf<Int>()

    override fun onCommand(p: ByteArray): Boolean {
        if (FakeRing.hex(p, 2) != "3151" || p.size < 4) return false
        val type = p[2].toInt()
        if (p[3].toInt() == 2) {
            measuring -= type
            stops += type
            ring.notify(byteArrayOf(0x71, 0x51, p[2], 1))
            return true
        }
        val reading = reading(type)
        ring.notify(byteArrayOf(0x71, 0x51, p[2], if (reading == null) 0 else 1))
        if (reading == null) return true
        measuring += type
        if (!reports) return true
        val t6 = AizoComUtil.getTimeByte()
        val (live, selector, value) = reading
        ring.notify(live + t6 + value)
        ring.notify(byteArrayOf(0x71, 0x52, p[2], 1, selector.toByte()) + t6 + value)
        return true
    }

    /** The live-reading key, the result's selector and the value bytes of one measurement type. */
    private fun reading(type: Int): Triple<ByteArray, Int, ByteArray>? = when (type) {
        1 -> Triple(byteArrayOf(0x71, 0x71), 11, byteArrayOf(heartRate.toByte()))
        2 -> Triple(byteArrayOf(0x72, 0x72), 12, byteArrayOf(spo2.toByte()))
        6 -> Triple(byteArrayOf(0x71, 0x75), 13, FakeRing.u16b(tenths(bodyTemp)) + FakeRing.u16b(tenths(envTemp)))
        9 -> Triple(byteArrayOf(0x71, 0x72), 14, byteArrayOf(stress.toByte()))
        else -> null
    }

    private fun tenths(v: Double) = Math.round(v * 10).toInt()
}
