/*
 * Manages reminders on a connected watch through btCommand: alarm clocks, medication reminders,
 * drink-water and sedentary reminders, and call notifications. Each public method first checks
 * that the link is up and that the matching watchConfig flag is set. If not, it returns false,
 * null or an empty list without sending anything. Add, update and delete share one save path per
 * reminder kind and differ only in the status they set: 1, 2 or 3. Adding reads the current list
 * from the watch first to pick an id, so it costs two round trips.
 */
package app.watch

import com.obdevex.aizo.commend.AizoBtCommend
import com.obdevex.aizo.commend.AizoComHelp
import com.obdevex.aizo.ext.OtherWise
import com.obdevex.aizo.ext.Success
import com.obdevex.aizo.ext.alarmClock
import com.obdevex.aizo.ext.appendToBytes
import com.obdevex.aizo.ext.drinkWater
import com.obdevex.aizo.ext.medicationRemind
import com.obdevex.aizo.ext.sitRemind
import com.obdevex.aizo.ext.toByteBig
import com.obdevex.aizo.ext.toBytesLength
import com.obdevex.ringsdk.ext.toBytesLength
import com.obdevex.ringsdk.ext.unicodeEncode
import com.obdevex.aizo.help.BaseBeHelp
import com.obdevex.aizo.sdk.bean.AlarmClock
import com.obdevex.aizo.sdk.bean.DrinkRemind
import com.obdevex.aizo.sdk.bean.MedicationRemind
import com.obdevex.aizo.sdk.bean.SitRemind
import com.obdevex.aizo.util.AizoComUtil

/**
 * 提醒相关方法
 *
 */
class ReminderHelper(val btCommand: AizoBtCommend) : BaseBeHelp(btCommand) {
    /**
     * 添加闹钟
     *
     */
    fun addAlarmClock(alarmClock: AlarmClock): Boolean {
        if (!btCommand.isConnect || !btCommand.watchConfig.alarm) return false
        // The id comes from sorting existing alarms by id and counting up from 1 until the first
        // gap. For ids 1, 2, 4 the loop stops at 4 and picks 3, and for 1, 2, 3 it picks 4. An
        // empty list, including the one returned when the reply does not parse, gives 1.
        val mutableList = getAlarmClockList()
        val max = (if (mutableList.isEmpty()) 1 else {
            // The gap search only works on ascending ids, so the list is sorted in place before
            // the loop.
            if (mutableList.size > 1) mutableList.sortWith(AlarmIdComparator())
            var max1 = 1
            for (id in mutableList) {
                if (id.alarmId != max1) break
                max1++
            }
            max1
        })
        alarmClock.alarmId = max
        // Status 1 marks this save as a new alarm. updateAlarmClock and deleteAlarmClock send the
        // same packet with 2 and 3.
        alarmClock.status = 1
        return saveAlarmClock(alarmClock)
    }

    /**
     * 设置来电
     *
     */
    fun sendIncomingCall(name: String, phonenumber: String) {
        sendCallInfo(1, name, phonenumber)
    }

    /**
     * 未接电话
     *
     */
    fun sendMissedCall(name: String, phonenumber: String) {
        sendCallInfo(2, name, phonenumber)
    }

    /**
     * 挂断电话
     *
     */
    fun sendCallEnded(name: String, phonenumber: String) {
        sendCallInfo(3, name, phonenumber)
    }

    /**
     * Builds one packet from the call type (1, 2 or 3, as picked by the three wrappers above), the
     * number passed through toBytesLength(20) and the unicode-encoded name passed through
     * toBytesLength(32). It then sends the packet and ignores any reply, so callers get no success
     * signal.
     */
    fun sendCallInfo(callType: Int, name: String, number: String) {
        if (!btCommand.isConnect || !btCommand.watchConfig.incomingCall) return
        val mutableList = mutableListOf<ByteArray>()
        mutableList.add(byteArrayOf())
        mutableList.add(callType.toByteBig())
        mutableList.add(number.toBytesLength(20))
        mutableList.add(name.unicodeEncode().toBytesLength(32))
        val send = mutableList.appendToBytes()
        btCommand.requestHex(send)
    }

    /**
     * 保存闹钟
     *
     */
    fun saveAlarmClock(alarmClock: AlarmClock): Boolean {
        if (!btCommand.isConnect || !btCommand.watchConfig.alarm) return false
        val arrayList = ArrayList<ByteArray>()
        arrayList.add(byteArrayOf('4'.toByte(), '4'.toByte()))//指令
        arrayList.add(AizoComUtil.getTimeByte())//时间
        // time holds minutes and is split into hour and minute: 450 gives hour 7 and minute 30.
        val hour = alarmClock.time / 60
        val min = alarmClock.time % 60
        var cycle = alarmClock.cycle
        // A cycle of 0 is sent as 128. Any other value goes out unchanged as a single byte.
        if (cycle == 0) cycle = 128
        // Six bytes in this order: id, a constant 1, cycle, hour, minute and the open flag.
        arrayList.add(
            byteArrayOf(
                alarmClock.alarmId.toByte(), 1, cycle.toByte(),
                hour.toByte(), min.toByte(), if (alarmClock.isOpen) 1 else 0
            )
        )
        arrayList.add(alarmClock.name.unicodeEncode().toBytesLength(32))
        // The trailing status byte is what separates add (1), update (2) and delete (3) in the
        // same packet layout.
        arrayList.add(byteArrayOf(alarmClock.status.toByte()))
        val s = 't'.toByte()
        val result = btCommand.requestHex(arrayList.appendToBytes(), byteArrayOf(s, s))
        // Success needs a reply longer than 8 bytes whose byte at index 8 is 1. A null or shorter
        // reply returns false.
        return (result?.size ?: 0) > 8 && result!![8].toInt() == 1
    }

    /**
     * 更新闹钟
     *
     */
    fun updateAlarmClock(alarmClock: AlarmClock): Boolean {
        if (!btCommand.isConnect || !btCommand.watchConfig.alarm) return false
        alarmClock.status = 2
        return saveAlarmClock(alarmClock)
    }

    /**
     * 删除闹钟 和修改一样
     *
     */
    fun deleteAlarmClock(alarmClock: AlarmClock): Boolean {
        if (!btCommand.isConnect || !btCommand.watchConfig.alarm) return false
        // Deleting sends the full save packet with status 3, carrying the alarm's other fields as
        // they are.
        alarmClock.status = 3
        return saveAlarmClock(alarmClock)
    }

    /**
     * 闹钟列表
     *
     */
    fun getAlarmClockList(): MutableList<AlarmClock> {
        if (!btCommand.isConnect || !btCommand.watchConfig.alarm) return mutableListOf()
        val getCommod = AizoComHelp.getCommod(0x34, 0x35)
        val s = '4'.toByte()
        val bytes = btCommand.requestHex(getCommod, byteArrayOf(s, '6'.toByte()))
        // The reply is parsed together with the device mac. A null parse result becomes an empty
        // list, which addAlarmClock treats as having no alarms.
        return alarmClock(bytes, this.btCommand.mac) ?: mutableListOf()
    }

    /**
     * 添加服药提醒
     *
     */
    fun addMedicationRemind(medicationRemind: MedicationRemind): Boolean {
        if (!btCommand.isConnect || !btCommand.watchConfig.medicine) return false
        medicationRemind.status = 1
        val mutableList = getMedicationRemindList()
        // An empty list short-circuits to Success(1), so the first reminder gets id 1. Otherwise
        // the same gap search as for alarms runs over remianId. For example, ids 2, 3 give 1
        // because the first entry already differs from 1.
        val ext = if (mutableList.isNotEmpty()) OtherWise else Success(1)
        val i = when (ext) {
            is Success -> ext.data
            OtherWise -> {
                if (mutableList.size > 1) mutableList.sortWith(MedicationRemindIdComparator())
                var max1 = 1
                for (id in mutableList) {
                    if (id.remianId != max1) break
                    max1++
                }
                max1
            }
        }
        medicationRemind.remianId = i
        return saveMedicationRemind(medicationRemind)
    }

    /**
     * 更新服药提醒
     *
     */
    fun updateMedicationRemind(medicationRemind: MedicationRemind): Boolean {
        if (!btCommand.isConnect || !btCommand.watchConfig.medicine) return false
        medicationRemind.status = 2
        return saveMedicationRemind(medicationRemind)
    }

    /**
     * 删除服药提醒
     *
     */
    fun deleteMedicationRemind(medicationRemind: MedicationRemind): Boolean {
        if (!btCommand.isConnect || !btCommand.watchConfig.medicine) return false
        medicationRemind.status = 3
        return saveMedicationRemind(medicationRemind)
    }

    /**
     * 服药提醒列表
     *
     */
    fun getMedicationRemindList(): MutableList<MedicationRemind> {
        if (!btCommand.isConnect || !btCommand.watchConfig.medicine) return mutableListOf()
        val getCommod = AizoComHelp.getCommod(0x10, 0x12)
        val bytes = btCommand.requestHex(getCommod, byteArrayOf())
        return medicationRemind(bytes, this.btCommand.mac) ?: mutableListOf()
    }

    /**
     * 保存服药提醒
     *
     */
    fun saveMedicationRemind(medRem: MedicationRemind): Boolean {
        if (!btCommand.isConnect || !btCommand.watchConfig.medicine) return false
        val arrayList = mutableListOf<ByteArray>()
        arrayList.add(byteArrayOf())
        arrayList.add(medRem.remianId.toByteBig(1))//ID
        val data = byteArrayOf(0xFF.toByte(), 0xFF.toByte())//未设置的时间
        val remindTime = medRem.remindTime
        // There are always five time slots. Each present remindTime entry, in minutes, becomes an
        // hour part and a minute part. Missing slots, or a null or short list, get the 0xFF pair,
        // and entries past the fifth are dropped. For [480, 1230] the slots are 8:00, 20:30 and
        // three unset pairs.
        for (i in 0..4) {
            if (remindTime != null && remindTime.isNotEmpty() && remindTime.size > i) {
                arrayList.add((remindTime[i] / 60).toByteBig())
                arrayList.add((remindTime[i] % 60).toByteBig())
            } else arrayList.add(data)
        }
        // As with alarms, a cycle of 0 is replaced with 0x80.
        arrayList.add(byteArrayOf((if (medRem.cycle == 0) 0x80 else medRem.cycle).toByte()))
        arrayList.add(medRem.medicationName.unicodeEncode().toBytesLength(32))
        arrayList.add(byteArrayOf(medRem.status.toByte()))
        // Same success rule as saveAlarmClock: the reply needs more than 8 bytes and byte 8 equal
        // to 1. A null reply gives false.
        return btCommand.requestHex(arrayList.appendToBytes(), byteArrayOf())?.let { it.size > 8 && it[8] == 1.toByte() } ?: false
    }

    /**
     * 获取饮水提醒
     *
     */
    fun getDrinkRemind(): DrinkRemind? {
        if (!btCommand.isConnect || !btCommand.watchConfig.drinkWater) return null
        val getCommod = AizoComHelp.getCommod(0x10, 0x14)
        val bytes = btCommand.requestHex(getCommod, byteArrayOf())
        // Returns whatever drinkWater parses from the reply, so a missing or unparsable reply can
        // still yield null while connected.
        return drinkWater(bytes, this.btCommand.mac)
    }

    /**
     * 设置饮水提醒
     *
     */
    fun setDrinkRemind(drinkRemind: DrinkRemind): Boolean {
        if (!btCommand.isConnect || !btCommand.watchConfig.drinkWater) return false
        val arrayList = mutableListOf<ByteArray>()
        arrayList.add(byteArrayOf())
        // Start and end minutes are each split into hour and minute. Two flag bytes follow:
        // do-not-disturb first, then open.
        arrayList.add((drinkRemind.startTime / 60).toByteBig())//开始时间 时
        arrayList.add((drinkRemind.startTime % 60).toByteBig())//开始时间 分
        arrayList.add((drinkRemind.endTime / 60).toByteBig())//结束时间 时
        arrayList.add((drinkRemind.endTime % 60).toByteBig())//结束时间 分
        arrayList.add(
            byteArrayOf(
                if (drinkRemind.isNotDisturb) 1 else 0,
                if (drinkRemind.isOpen) 1 else 0
            )
        )
        return btCommand.requestHex(arrayList.appendToBytes(), byteArrayOf())?.let { it.size > 8 && it[8] == 1.toByte() } ?: false
    }

    /**
     * 设置久坐提醒
     *
     */
    fun setSitRemind(sitRemind: SitRemind): Boolean {
        if (!btCommand.isConnect || !btCommand.watchConfig.sedentary) return false
        val arrayList = mutableListOf<ByteArray>()
        arrayList.add(byteArrayOf())
        // Same layout and success rule as setDrinkRemind, but gated by the sedentary flag instead
        // of drinkWater.
        arrayList.add((sitRemind.startTime / 60).toByteBig())//开始时间 时
        arrayList.add((sitRemind.startTime % 60).toByteBig())//开始时间 分
        arrayList.add((sitRemind.endTime / 60).toByteBig())//结束时间 时
        arrayList.add((sitRemind.endTime % 60).toByteBig())//结束时间 分
        arrayList.add(
            byteArrayOf(
                if (sitRemind.isNotDisturb) 1 else 0,
                if (sitRemind.isOpen) 1 else 0
            )
        )
        return btCommand.requestHex(arrayList.appendToBytes(), byteArrayOf())?.let { it.size > 8 && it[8] == 1.toByte() } ?: false
    }

    /**
     * 获取久坐提醒
     *
     */
    fun getSitRemind(): SitRemind? {
        if (!btCommand.isConnect || !btCommand.watchConfig.sedentary) return null
        val commod = AizoComHelp.getCommod(0x10, 0x16)
        val bytes = btCommand.requestHex(commod, byteArrayOf(0x20, 0x26))
        // Like getDrinkRemind, this may return null even when connected if sitRemind cannot parse
        // the reply.
        return sitRemind(bytes, this.btCommand.mac)
    }

    /**
     * 自定义排序
     *
     */
    class MedicationRemindIdComparator : Comparator<MedicationRemind> {
        /**
         * Orders ascending by remianId, which the gap search in addMedicationRemind relies on.
         */
        override fun compare(p0: MedicationRemind, p1: MedicationRemind): Int {
            return compareValues(p0.remianId, p1.remianId)
        }
    }

    /**
     * Orders ascending by alarmId, which the gap search in addAlarmClock relies on.
     */
    class AlarmIdComparator : Comparator<AlarmClock> {
        override fun compare(p0: AlarmClock, p1: AlarmClock): Int {
            return compareValues(p0.alarmId, p1.alarmId)
        }
    }
}
