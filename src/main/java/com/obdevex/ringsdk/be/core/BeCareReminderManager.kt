/*
 * Encodes care reminders (dated one-time, scheduled and medicine) as 30-byte packets and sends
 * them through BtHelper.requestHex. The third byte of the reply is returned as a status.
 * setCareReminder is the entry point: it picks a sender from reminder.reminderType, casts the
 * payload to the matching reminder class and reports result == 1 to the callback through runMain.
 * Each sender builds its packet inside Ktx.runIo and awaits it with tryAwait. A missing reply, a
 * reply shorter than three bytes or a null await result all become -1. The three packets share the
 * same header, id fields and date bytes and differ only in the trailing fields.
 */
package com.obdevex.ringsdk.be.core

import com.obdevex.aizo.ble.ext.tryAwait
import com.obdevex.aizo.ble.util.Ktx
import com.obdevex.ringsdk.Constant
import com.obdevex.ringsdk.be.BaseManager
import com.obdevex.ringsdk.be.BtHelper
import com.obdevex.ringsdk.bean.care.CareReminderBean
import com.obdevex.ringsdk.bean.care.MultiPointReminder
import com.obdevex.ringsdk.bean.care.OneTimeReminder
import com.obdevex.ringsdk.bean.care.ScheduleReminder
import com.obdevex.ringsdk.callback.BCallback
import com.obdevex.ringsdk.ext.logBx
import com.obdevex.ringsdk.ext.logIx

object BeCareReminderManager : BaseManager() {


    /**
     * Packs a one-time date reminder in this order: 0x15 0x11, the operate code, three 0xff, 0x18
     * and remType. Then come remId and careId as two big-endian bytes each, repeatType, advance,
     * year as two big-endian bytes, month, day, hour and minute. Ten 0xff pad bytes bring it to
     * 30. Single-byte fields keep only their low 8 bits, so advance 300 is sent as 44.
     */
    suspend fun sendDateReminder(
        operate: Int,
        remType: Int,
        remId: Int,
        careId: Int,
        repeatType: Int,
        advance: Int,
        year: Int,
        month: Int,
        day: Int,
        hour: Int,
        minute: Int
    ): Int {
        logBx(
            "sendDateReminder " + operate + " " + remType + " " + remId + " " + careId + " " + repeatType + " " + advance + " " + year + " " + month + " " + day + " " + hour + " " + minute
        )
        // 0x1511
        val await =
            Ktx.runIo {
                // For example remId 300 becomes 0x01 0x2C and year 2024 becomes 0x07 0xE8.
                val packet = byteArrayOf(
                    0x15, 0x11, operate.toByte(), 0xff.toByte(), 0xff.toByte(), 0xff.toByte(), 0x18,
                    remType.toByte(), remId.shr(8).and(0xff).toByte(),
                    remId.and(0xff).toByte(),
                    careId.shr(8).and(0xff).toByte(),
                    careId.and(0xff).toByte(), repeatType.toByte(), advance.toByte(),
                    year.shr(8).and(0xff).toByte(),
                    year.and(0xff).toByte(), month.toByte(), day.toByte(), hour.toByte(),
                    minute.toByte(), 0xff.toByte(), 0xff.toByte(),
                    0xff.toByte(), 0xff.toByte(), 0xff.toByte(), 0xff.toByte(), 0xff.toByte(),
                    0xff.toByte(), 0xff.toByte(), 0xff.toByte()
                )
                // The reply is requested with 0x1521 as the second argument. Its byte at index 2
                // is the status, read as a signed byte, so a 0xff status yields -1, the same value
                // used for a missing or short reply.
                BtHelper.requestHex(packet, 0x1521)?.let { data ->
                    if (data.size < 3) -1 else data[2].toInt()
                } ?: -1
            }
        // A null from tryAwait is folded into -1 as well, so callers see a single failure value.
        return tryAwait(await) ?: -1
    }


    /**
     * Same layout as sendDateReminder up to the minute byte, except that byte 13 carries the
     * converted repeat rule instead of advance. Bytes 20-25 hold the end year (big-endian), end
     * month, day, hour and minute, and four 0xff pad bytes make 30 bytes in total.
     */
    suspend fun sendScheduleReminder(
        operate: Int,
        remType: Int,
        remId: Int,
        careId: Int,
        repeatType: Int,
        repeatRule: Int,
        year: Int,
        month: Int,
        day: Int,
        hour: Int,
        minute: Int,
        endyear: Int,
        endmonth: Int,
        endday: Int,
        endhour: Int,
        endminute: Int
    ): Int {
        logBx(
            "sendScheduleReminder " + operate + " " + remType + " " + remId + " " + careId + " " + repeatType + " " + repeatRule + " " + year + " " + month + " " + day + " " + hour + " " + minute + " " + endyear + " " + endmonth + " " + endday + " " + endhour + " " + endminute
        )
        logBx(
            "sendScheduleReminder operate=" + operate + " remType=" + remType + " remId=" + remId + " careId=" + careId + " repeatType=" + repeatType + " repeatRule=" + repeatRule + " year=" + year + " month=" + month + " day=" + day + " hour=" + hour + " minute=" + minute + " endyear=" + endyear + " endmonth=" + endmonth + " endday=" + endday + " endhour=" + endhour + " endminute=" + endminute
        )
        // Repeat types other than week, days or hours send a rule of 0. Week rules are turned from
        // a weekday number into a one-bit mask (3 becomes 0x04), while days and hours pass through
        // unchanged.
        var newRepeatRule = 0
        if (repeatType == Constant.CARE_REPEAT_WEEK) {
            newRepeatRule = toWeekBits(repeatRule)
        } else if (repeatType == Constant.CARE_REPEAT_DAYS) {
            newRepeatRule = repeatRule
        } else if (repeatType == Constant.CARE_REPEAT_HOURS) {
            newRepeatRule = repeatRule
        }
        // This val snapshot of the rule is what the packet lambda captures.
        val newRepeatRule1 = newRepeatRule
        // 0x1511
        val await =
            Ktx.runIo {
                val packet = byteArrayOf(
                    0x15, 0x11, operate.toByte(), 0xff.toByte(), 0xff.toByte(), 0xff.toByte(), 0x18,
                    remType.toByte(),
                    remId.shr(8).and(0xff).toByte(),
                    remId.and(0xff).toByte(),
                    careId.shr(8).and(0xff).toByte(),
                    careId.and(0xff).toByte(), repeatType.toByte(), newRepeatRule1.toByte(),
                    year.shr(8).and(0xff).toByte(),
                    year.and(0xff).toByte(), month.toByte(), day.toByte(), hour.toByte(),
                    minute.toByte(), endyear.shr(8).and(0xff).toByte(), endyear.and(0xff).toByte(),
                    endmonth.toByte(), endday.toByte(), endhour.toByte(), endminute.toByte(),
                    0xff.toByte(), 0xff.toByte(), 0xff.toByte(), 0xff.toByte()
                )
                BtHelper.requestHex(packet, 0x1521)?.let { data ->
                    if (data.size < 3) -1 else data[2].toInt()
                } ?: -1
            }
        return tryAwait(await) ?: -1
    }


    /**
     * Matches the other layouts through the day byte, with no separate hour or minute. Bytes 18-27
     * then hold five hour/minute pairs from timeList, and two 0xff pad bytes end the 30-byte
     * packet. Entries after the fifth are ignored and absent slots become 0xff, so [(8,0),(20,30)]
     * yields 08 00 14 1E followed by six 0xff.
     */
    suspend fun sendMedicineReminder(
        operate: Int,
        remType: Int,
        remId: Int,
        careId: Int,
        repeatType: Int,
        repeatRule: Int,
        year: Int,
        month: Int,
        day: Int,
        timeList: List<Pair<Int, Int>>
    ): Int {
        logBx("sendMedicineReminder timeList : $timeList")
        val await = Ktx.runIo {
            // up to five (hour, minute) pairs; missing slots are sent as 0xff
            val packet = byteArrayOf(
                0x15, 0x11, operate.toByte(), 0xff.toByte(), 0xff.toByte(), 0xff.toByte(), 0x18,
                remType.toByte(),
                remId.shr(8).and(0xff).toByte(),
                remId.and(0xff).toByte(),
                careId.shr(8).and(0xff).toByte(),
                careId.and(0xff).toByte(), repeatType.toByte(),
                repeatRule.toByte(), year.shr(8).and(0xff).toByte(), year.and(0xff).toByte(),
                month.toByte(), day.toByte(), timeList.getOrNull(0)?.first?.toByte() ?: 0xff.toByte(),
                timeList.getOrNull(0)?.second?.toByte() ?: 0xff.toByte(),
                timeList.getOrNull(1)?.first?.toByte() ?: 0xff.toByte(),
                timeList.getOrNull(1)?.second?.toByte() ?: 0xff.toByte(),
                timeList.getOrNull(2)?.first?.toByte() ?: 0xff.toByte(),
                timeList.getOrNull(2)?.second?.toByte() ?: 0xff.toByte(),
                timeList.getOrNull(3)?.first?.toByte() ?: 0xff.toByte(),
                timeList.getOrNull(3)?.second?.toByte() ?: 0xff.toByte(),
                timeList.getOrNull(4)?.first?.toByte() ?: 0xff.toByte(),
                timeList.getOrNull(4)?.second?.toByte() ?: 0xff.toByte(),
                0xff.toByte(), 0xff.toByte()
            )
            BtHelper.requestHex(packet, 0x1521)?.let { data ->
                if (data.size < 3) -1 else data[2].toInt()
            } ?: -1
        }

        return tryAwait(await) ?: -1
    }


    /**
     * Dispatches on reminderType: birthday and anniversary go to the date sender, medicine to the
     * multi-point sender and schedule to the start/end sender. The callback gets true only when
     * the status is exactly 1, so -1 and any other code give false. An unknown type is only
     * logged, and the callback is not called.
     */
    suspend fun setCareReminder(
        reminder: CareReminderBean,
        callback: BCallback
    ) {
        logBx("同步关爱提醒事项到戒指  $reminder")
        when (reminder.reminderType) {
            Constant.CARE_REMINDER_BIRTH, Constant.CARE_REMINDER_ANNIVERSARY -> {
                // A payload whose class does not match the reminder type throws ClassCastException
                // before any packet is sent. The exception leaves this suspend call without the
                // callback being invoked.
                val reminder1 = reminder.reminder as? OneTimeReminder
                ?: throw ClassCastException("设置参数与提醒类型不匹配")
                // daysinadvance fills the advance byte of the date packet.
                val result = sendDateReminder(
                    reminder.operateType,
                    reminder.reminderType,
                    reminder.reminderId,
                    reminder.carerId,
                    reminder1.repeatType,
                    reminder1.daysinadvance,
                    reminder1.year,
                    reminder1.month,
                    reminder1.day,
                    reminder1.hour,
                    reminder1.minute
                )
                runMain { callback.result(result == 1) }
            }

            Constant.CARE_REMINDER_MEDICINE -> {
                val reminder1 = reminder.reminder as? MultiPointReminder
                ?: throw ClassCastException("设置参数与提醒类型不匹配")
                // remindTime supplies the (hour, minute) pairs; only its first five entries reach
                // the device.
                val result = sendMedicineReminder(
                    reminder.operateType,
                    reminder.reminderType,
                    reminder.reminderId,
                    reminder.carerId,
                    reminder1.repeatType,
                    reminder1.repeatRule,
                    reminder1.year,
                    reminder1.month,
                    reminder1.day,
                    reminder1.remindTime
                )
                runMain { callback.result(result == 1) }
            }

            Constant.CARE_REMINDER_SCHEDULE -> {
                val reminder1 = reminder.reminder as? ScheduleReminder
                ?: throw ClassCastException("设置参数与提醒类型不匹配")
                // The e-prefixed fields fill the end slots of the schedule packet, one to one with
                // the start fields.
                val result = sendScheduleReminder(
                    reminder.operateType,
                    reminder.reminderType,
                    reminder.reminderId,
                    reminder.carerId,
                    reminder1.repeatType,
                    reminder1.repeatRule,
                    reminder1.year,
                    reminder1.month,
                    reminder1.day,
                    reminder1.hour,
                    reminder1.minute,
                    reminder1.eyear,
                    reminder1.emonth,
                    reminder1.eday,
                    reminder1.ehour,
                    reminder1.eminute
                )
                runMain { callback.result(result == 1) }
            }

            else -> {
                logBx("未定义的体型类型")
            }
        }
    }

    /**
     * Maps a 1-based weekday to a single bit, so 1 gives 0x01 and 7 gives 0x40. The caller keeps
     * only the low byte, so weekday 8 sends 0x80 and 9 or more sends 0.
     */
    fun toWeekBits(weekday: Int): Int {
        logIx("weekday=$weekday")
        return 1.shl(weekday - 1)
    }
}
