/*
 * Ring stand-in: the device-set command (ServiceSdkCommandV2.deviceSet: 1 factory reset, 2 unbind, 4 restart),
 * answered from the ring's own state.
 *   10 09 type                    -> 50 09 type
 * Reset and unbind leave the ring unbound; every request is kept in [requests].
 */
package standin.ring

class DeviceSetFeature(private val ring: FakeRing) : RingFeature {
    var bound = true
    val requests = mutableListOf<Int>()

    override fun onCommand(p: ByteArray): Boolean {
        if (FakeRing.hex(p, 2) != "1009" || p.size < 3) return false
        val type = p[2].toInt()
        requests += type
        if (type == 1 || type == 2) bound = false
        ring.notify(byteArrayOf(0x50, 0x09, p[2]))
        return true
    }
}
