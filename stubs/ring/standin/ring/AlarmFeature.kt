/*
 * Ring stand-in: the vibration alarms (VibrateManager.getAllAlarm / setAlarm), kept as the ring's own state.
 *   3B 05                         -> 7B 05 n + n × alarm
 *   3B 06 op alarm                -> 7B 06 status (op 1 add, 2 delete, 3 modify; 1 done, 0 refused)
 * alarm = id, open, repeat bitmask, hour, minute, duration, name (16 bytes UTF-8, zero-padded). Alarms are kept
 * by id; delete and modify of an id the ring does not hold are refused.
 */
package standin.ring

class AlarmFeature(private val ring: FakeRing) : RingFeature {
    data class Alarm(val id: Int, val open: Int, val repeat: Int, val hour: Int, val minute: Int, val duration: Int, val name: String)

    val alarms = mutableListOf<Alarm>()

    override fun onCommand(p: ByteArray): Boolean {
        when (FakeRing.hex(p, 2)) {
            "3B05" -> ring.notify(byteArrayOf(0x7B, 0x05, alarms.size.toByte()) + alarms.flatMap { bytes(it).asList() })
            "3B06" -> ring.notify(byteArrayOf(0x7B, 0x06, if (apply(p[2].toInt(), parse(p, 3))) 1 else 0))
            else -> return false
        }
        return true
    }

    private fun apply(op: Int, alarm: Alarm): Boolean {
        val held = alarms.indexOfFirst { it.id == alarm.id }
        when {
            op == 1 -> if (held < 0) alarms += alarm else alarms[held] = alarm
            op == 2 && held >= 0 -> alarms.removeAt(held)
            op == 3 && held >= 0 -> alarms[held] = alarm
            else -> return false
        }
        alarms.sortBy { it.id }
        return true
    }

    private fun parse(p: ByteArray, at: Int): Alarm {
        val u = { k: Int -> p[at + k].toInt() and 0xFF }
        val name = p.copyOfRange(at + 6, at + 22)
        val len = name.indexOf(0).let { if (it < 0) name.size else it }
        return Alarm(u(0), u(1), u(2), u(3), u(4), u(5), String(name, 0, len, Charsets.UTF_8))
    }

    private fun bytes(a: Alarm): ByteArray =
        byteArrayOf(a.id.toByte(), a.open.toByte(), a.repeat.toByte(), a.hour.toByte(), a.minute.toByte(), a.duration.toByte()) +
            a.name.toByteArray(Charsets.UTF_8).copyOf(16)
}
