/*
 * Ring stand-in: the vibration settings (VibrateManager toggles and health warnings, DeviceSettingTasks vibration
 * modes), kept as the ring's own state and answered from it.
 *   3B 01 type (0 all)            -> 7B 01 n + n × (type, on)
 *   3B 02 n + n × (type, on)      -> 7B 02 1
 *   3B 03 type (0 all)            -> 7B 03 n + n × (type, highOn, high, lowOn, low)
 *   3B 04 type highOn high lowOn low -> 7B 04 1
 *   3A 0B modeNo (0 all)          -> 7A 0B n + n × (modeNo, times, duration, interval)
 *   3A 0C modeNo times duration interval -> 7A 0C 1
 */
package standin.ring

class VibrationSettingsFeature(private val ring: FakeRing) : RingFeature {
    /** type -> on (1) / off (0) */
    val toggles = sortedMapOf<Int, Int>()
    /** type -> (highOn, high, lowOn, low) */
    val warnings = sortedMapOf<Int, List<Int>>()
    /** modeNo -> (times, duration, interval) */
    val modes = sortedMapOf<Int, List<Int>>()

    override fun onCommand(p: ByteArray): Boolean {
        val u = { k: Int -> p[k].toInt() and 0xFF }
        when (FakeRing.hex(p, 2)) {
            "3B01" -> reply(0x7B, 0x01, pick(toggles, u(2)).map { (t, on) -> listOf(t, on) })
            "3B02" -> { for (i in 0 until u(2)) toggles[u(3 + i * 2)] = u(4 + i * 2); ok(0x7B, 0x02) }
            "3B03" -> reply(0x7B, 0x03, pick(warnings, u(2)).map { (t, w) -> listOf(t) + w })
            "3B04" -> { warnings[u(2)] = (3..6).map(u); ok(0x7B, 0x04) }
            "3A0B" -> reply(0x7A, 0x0B, pick(modes, u(2)).map { (m, v) -> listOf(m) + v })
            "3A0C" -> { modes[u(2)] = (3..5).map(u); ok(0x7A, 0x0C) }
            else -> return false
        }
        return true
    }

    private fun <V> pick(state: Map<Int, V>, key: Int) = state.entries.filter { key == 0 || it.key == key }.map { it.key to it.value }

    private fun reply(a: Int, b: Int, records: List<List<Int>>) =
        ring.notify(byteArrayOf(a.toByte(), b.toByte(), records.size.toByte()) + records.flatten().map { it.toByte() })

    private fun ok(a: Int, b: Int) = ring.notify(byteArrayOf(a.toByte(), b.toByte(), 1))
}
