/*
 * Ring stand-in: the SOS switch, kept as the ring's own state.
 *   81 31                         -> 82 41 state (1 on)
 *   81 32 state                   -> 82 42 1
 */
package standin.ring

class SosFeature(private val ring: FakeRing) : RingFeature {
    var sos = 0

    override fun onCommand(p: ByteArray): Boolean {
        when (FakeRing.hex(p, 2)) {
            "8131" -> ring.notify(byteArrayOf(0x82.toByte(), 0x41, sos.toByte()))
            "8132" -> { sos = p[2].toInt() and 0xFF; ring.notify(byteArrayOf(0x82.toByte(), 0x42, 1)) }
            else -> return false
        }
        return true
    }
}
