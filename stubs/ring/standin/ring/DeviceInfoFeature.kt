/*
 * Ring stand-in: the bind handshake and the device-information queries, answered from the ring's own state.
 *   30 30 ... (bind request)      -> 70 70 authStatus(1 = accepted) deviceType
 *   38 38 01 time                 -> 78 78 01 "platform;model;firmware;resource;ui;customer;battery;serial;"
 *   38 38 02 time                 -> 78 78 02 dailyHealthDataRelease
 *   38 38 03 time                 -> 78 78 03 battery
 *   38 38 04 time                 -> 78 78 04 feature flags (20 bytes, DeviceConfig's order)
 *   39 01                         -> 79 01 workingMode(charging = 1) battery
 */
package standin.ring

class DeviceInfoFeature(private val ring: FakeRing) : RingFeature {
    /** 2 = daily health records over CC61/CC62/CC64; 3 = over the raw-data transfer. */
    var dailyHealthDataRelease = 2
    val features = ByteArray(20) { 1 }
    var binds = 0

    override fun onCommand(p: ByteArray): Boolean {
        when (FakeRing.hex(p, 2)) {
            "3030" -> { binds++; ring.notify(byteArrayOf(0x70, 0x70, 1, 1)) }
            "3838" -> ring.notify(byteArrayOf(0x78, 0x78, p[2]) + info(p[2].toInt()))
            "3901" -> ring.notify(byteArrayOf(0x79, 0x01, if (ring.charging) 1 else 0, ring.battery.toByte()))
            else -> return false
        }
        return true
    }

    private fun info(kind: Int): ByteArray = when (kind) {
        1 -> with(ring) { "ring;$model;$firmwareVersion;$firmwareVersion;1.0;0;LiPo;$serialNumber;" }.toByteArray()
        2 -> byteArrayOf(dailyHealthDataRelease.toByte())
        3 -> byteArrayOf(ring.battery.toByte())
        else -> features
    }

    /** The ring reports a new battery level by itself. */
    fun batteryChanged(level: Int, charging: Boolean = ring.charging) {
        ring.battery = level
        ring.charging = charging
        ring.notify(byteArrayOf(0x79, 0x01, if (charging) 1 else 0, level.toByte()))
    }
}
