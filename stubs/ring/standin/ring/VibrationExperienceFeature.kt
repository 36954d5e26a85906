/*
 * Ring stand-in: the vibration-experience command (VibrateManager.sendExperience, sent by testVibration and by
 * the notification listener's requestNotificationVibration), answered from the ring's own state.
 *   3B 07 type                    -> 7B 07 (1 vibrated, 0 refused)
 * Every type the ring vibrated is kept in [vibrations].
 */
package standin.ring

class VibrationExperienceFeature(private val ring: FakeRing) : RingFeature {
    var vibrates = true
    val vibrations = mutableListOf<Int>()

    override fun onCommand(p: ByteArray): Boolean {
        if (FakeRing.hex(p, 2) != "3B07" || p.size < 3) return false
        if (vibrates) vibrations += p[2].toInt()
        ring.notify(byteArrayOf(0x7B, 0x07, if (vibrates) 1 else 0))
        return true
    }
}
