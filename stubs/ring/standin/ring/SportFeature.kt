/*
 * Ring stand-in: the workout (SportManager, SportHelp, BeSportDataUtil), answered from the ring's own state.
 *   36 61|62|63|64 type id(8)     -> 76 6x status (1 done, 0 refused): start, pause, resume, stop
 *   36 65                         -> 76 65 status(0 none, 1 active, 2 paused, 3 unsynced) type id(8) duration(4, s)
 *                                    steps(4) distance(4, m) kcal(4)
 *   36 66 type id(8)              -> 76 66 status hr time(6) duration(4) steps(4) distance(4, 0.1 m) kcal(4, 0.1)
 *                                    pace(2, s/km) speed(2, 0.1 km/h) cadence(2)
 *   56 41 time                    -> 96 41 summary of the oldest unsynced record (id 0: none)
 *   56 42 id(8)                   -> 96 42 id count(1) details(19 each), one packet per phone ack 56 43;
 *                                    then 96 99 time(6) heart rates (phone acks 56 99), then 96 43 id count(2)
 *   56 44 id(8)                   -> the record is synced (dropped)
 * The live values advance with the active time (cadence steps a minute, stride, kcal a step); a stopped
 * workout is kept in [records] with one detail per started [detailSeconds].
 */
package standin.ring

import java.util.Calendar

class SportFeature(private val ring: FakeRing) : RingFeature {
    class Detail(val time: Long, val hr: Int, val steps: Int, val kcal10: Int, val distDm: Int, val pace: Int, val speed10: Int, val cadence: Int)
    class Record(val id: Long, val type: Int, val start: Long, val duration: Int, val steps: Int, val distDm: Int, val kcal10: Int,
                 val avgHr: Int, val maxHr: Int, val minHr: Int, val pace: Int, val speed10: Int, val cadence: Int, val details: List<Detail>)

    var heartRate = 120
    var cadence = 150
    var strideCm = 75
    var kcal10PerStep = 4
    var detailSeconds = 60
    val records = mutableListOf<Record>()

    /** The running workout: 0 none, 1 active, 2 paused. */
    var status = 0
    var type = 0
    var id = 0L
    private var start = 0L
    private var activeMs = 0L
    private var resumedAt = 0L
    private var sending: Record? = null
    private var sent = 0

    val duration get() = ((activeMs + if (status == 1) System.currentTimeMillis() - resumedAt else 0) / 1000).toInt()
    private fun steps(s: Int) = s * cadence / 60
    private fun distDm(steps: Int) = steps * strideCm / 10
    private fun pace(s: Int, dm: Int) = if (dm == 0) 0 else s * 10_000 / dm
    private fun speed10(s: Int, dm: Int) = if (s == 0) 0 else dm * 36 / s / 10

    override fun onCommand(p: ByteArray): Boolean {
        val sameId = idAt(p, 3) == id
        when (FakeRing.hex(p, 2)) {
            "3661" -> reply(0x61, status == 0 && p.size >= 11) { type = p[2].toInt(); id = idAt(p, 3); start = now(); activeMs = 0; resumedAt = start; status = 1 }
            "3662" -> reply(0x62, status == 1 && sameId) { activeMs += System.currentTimeMillis() - resumedAt; status = 2 }
            "3663" -> reply(0x63, status == 2 && sameId) { resumedAt = System.currentTimeMillis(); status = 1 }
            "3664" -> reply(0x64, status != 0 && sameId) { records += record(duration); status = 0 }
            "3665" -> {
                val r = if (status != 0) record(duration) else records.firstOrNull()
                val shown = if (status == 0 && r != null) 3 else status
                ring.notify(byteArrayOf(0x76, 0x65, shown.toByte(), (r?.type ?: 0).toByte()) + be(r?.id ?: 0, 8) + be(r?.duration?.toLong() ?: 0, 4) +
                    be(r?.steps?.toLong() ?: 0, 4) + be((r?.distDm ?: 0) / 10L, 4) + be((r?.kcal10 ?: 0) / 10L, 4))
            }
            "3666" -> {
                val live = status != 0 && sameId
                val s = if (live) duration else 0
                val st = steps(s)
                val dm = distDm(st)
                ring.notify(byteArrayOf(0x76, 0x66, (if (live) status else 0).toByte(), (if (live) heartRate else 0).toByte()) + time(now()) +
                    be(s.toLong(), 4) + be(st.toLong(), 4) + be(dm.toLong(), 4) + be(st.toLong() * kcal10PerStep, 4) +
                    be(pace(s, dm).toLong(), 2) + be(speed10(s, dm).toLong(), 2) + be(if (live && status == 1) cadence.toLong() else 0, 2))
            }
            "5641" -> {
                val r = records.firstOrNull()
                ring.notify(if (r == null) byteArrayOf(0x96.toByte(), 0x41) + be(0, 8) else byteArrayOf(0x96.toByte(), 0x41) + be(r.id, 8) +
                    byteArrayOf(r.type.toByte()) + time(r.start) + be(r.duration.toLong(), 4) + be(r.steps.toLong(), 4) + be(r.distDm.toLong(), 4) +
                    be(r.kcal10.toLong(), 4) + byteArrayOf(r.avgHr.toByte(), r.maxHr.toByte(), r.minHr.toByte()) + be(r.pace.toLong(), 2) +
                    be(r.pace.toLong(), 2) + be(r.pace.toLong(), 2) + be(r.speed10.toLong(), 2) + be(r.cadence.toLong(), 2))
            }
            "5642" -> { sending = records.firstOrNull { it.id == idAt(p, 2) }; sent = 0; sendDetails() }
            "5643" -> sendDetails()
            "5699" -> sending?.let(::sendEnd)
            "5644" -> records.removeAll { it.id == idAt(p, 2) }
            else -> return false
        }
        return true
    }

    /** The next packet of details (at most ten); after the last one the heart rates, or the end if there are none. */
    private fun sendDetails() {
        val r = sending ?: return
        if (sent > 0 && sent >= r.details.size) {
            if (r.details.isEmpty()) sendEnd(r)
            else ring.notify(byteArrayOf(0x96.toByte(), 0x99.toByte()) + time(r.start) + r.details.map { it.hr.toByte() })
            return
        }
        val part = r.details.drop(sent).take(10)
        sent = maxOf(sent + part.size, 1)
        ring.notify(byteArrayOf(0x96.toByte(), 0x42) + be(r.id, 8) + byteArrayOf(part.size.toByte()) + part.fold(ByteArray(0)) { a, d ->
            a + time(d.time) + byteArrayOf(d.hr.toByte()) + be(d.steps.toLong(), 2) + be(d.kcal10.toLong(), 2) + be(d.distDm.toLong(), 2) +
                be(d.pace.toLong(), 2) + be(d.speed10.toLong(), 2) + be(d.cadence.toLong(), 2)
        })
    }

    private fun sendEnd(r: Record) = ring.notify(byteArrayOf(0x96.toByte(), 0x43) + be(r.id, 8) + be(r.details.size.toLong(), 2))

    /** The stopped workout as a record: totals, and one detail per started interval of [detailSeconds]. */
    private fun record(s: Int): Record {
        val details = (0 until (s + detailSeconds - 1) / detailSeconds).map { i ->
            val secs = minOf(detailSeconds, s - i * detailSeconds)
            val st = steps(secs)
            Detail(start + i * detailSeconds * 1000L, heartRate, st, st * kcal10PerStep, distDm(st), pace(secs, distDm(st)), speed10(secs, distDm(st)), cadence)
        }
        val st = steps(s)
        return Record(id, type, start, s, st, distDm(st), st * kcal10PerStep, heartRate, heartRate, heartRate, pace(s, distDm(st)), speed10(s, distDm(st)), cadence, details)
    }

    private fun reply(code: Int, ok: Boolean, change: () -> Unit) {
        if (ok) change()
        ring.notify(byteArrayOf(0x76, code.toByte(), if (ok) 1 else 0))
    }

    private fun now() = System.currentTimeMillis() / 1000 * 1000
    private fun idAt(b: ByteArray, from: Int) = if (b.size < from + 8) -1L else (from until from + 8).fold(0L) { v, i -> (v shl 8) or (b[i].toLong() and 0xFF) }
    private fun be(v: Long, n: Int) = ByteArray(n) { (v shr (8 * (n - 1 - it))).toByte() }
    private fun time(ms: Long) = Calendar.getInstance().apply { timeInMillis = ms }.run {
        byteArrayOf((get(Calendar.YEAR) - 2000).toByte(), (get(Calendar.MONTH) + 1).toByte(), get(Calendar.DAY_OF_MONTH).toByte(),
            get(Calendar.HOUR_OF_DAY).toByte(), get(Calendar.MINUTE).toByte(), get(Calendar.SECOND).toByte())
    }
}
