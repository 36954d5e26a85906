/*
 * Ring stand-in: the ring's settings and today's counters (DeviceManager, UserManager/BodyfatHelper,
 * HeartRateIntervalManager), answered from the ring's own state.
 *   3A 0D name (UTF-8)            -> 7A 0D status (1 = renamed; 1..18 bytes)
 *   3A 13                         -> 7A 13 interval(2) defaultInterval(2) count(1) count x allowed(2), big-endian
 *   3A 14 interval(2)             -> 7A 14 status (1 = one of the allowed intervals, now current)
 *   33 33 time(6)                 -> 73 73 time(6) steps(4) distance(4) calories(4), big-endian
 *   80 83 height weight gender age skin  (the user's profile; no reply)
 */
package standin.ring

class SettingsFeature(private val ring: FakeRing) : RingFeature {
    var interval = 10
    var defaultInterval = 10
    var allowedIntervals = listOf(5, 10, 15, 30, 60)
    var steps = 0
    var distance = 0
    var calories = 0
    /** The last profile received: height, weight, gender, age. */
    var user: List<Int>? = null

    override fun onCommand(p: ByteArray): Boolean {
        when (FakeRing.hex(p, 2)) {
            "3A0D" -> {
                val name = p.copyOfRange(2, p.size)
                val ok = name.size in 1..18
                if (ok) ring.name = String(name, Charsets.UTF_8)
                ring.notify(byteArrayOf(0x7A, 0x0D, if (ok) 1 else 0))
            }
            "3A13" -> ring.notify(
                byteArrayOf(0x7A, 0x13) + FakeRing.u16b(interval) + FakeRing.u16b(defaultInterval) +
                    allowedIntervals.size.toByte() + allowedIntervals.fold(ByteArray(0)) { b, i -> b + FakeRing.u16b(i) }
            )
            "3A14" -> {
                val wanted = if (p.size >= 4) FakeRing.u16(p, 2) else -1
                val ok = wanted in allowedIntervals
                if (ok) interval = wanted
                ring.notify(byteArrayOf(0x7A, 0x14, if (ok) 1 else 0))
            }
            "3333" -> ring.notify(byteArrayOf(0x73, 0x73) + p.copyOfRange(2, 8) + u32(steps) + u32(distance) + u32(calories))
            "8083" -> user = (2..5).map { p[it].toInt() and 0xFF }
            else -> return false
        }
        return true
    }

    private fun u32(v: Int) = FakeRing.u16b(v shr 16) + FakeRing.u16b(v)
}
