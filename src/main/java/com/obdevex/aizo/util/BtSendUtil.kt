/*
 * Time helpers for device sleep data that turn minute-of-day values into timestamps, plus checks
 * on record arrays and on heart rate, pressure and blood oxygen ranges.
 */
package com.obdevex.aizo.util

import java.util.Calendar

object BtSendUtil {

    private const val DAY_MILLIS = 24 * 60 * 60 * 1000L

    /**
     * 当天分钟数 -> 时间戳；落在 dayZero 之后且晚于当前时间的，算作前一天
     */
    fun getSleepTimeLong(minutes: Int, dayZero: Long): Long {
        val time = dayZero + minutes * 60_000L
        // With dayZero at today's midnight, 1380 minutes gives 23:00. If it is 08:00 now, that
        // time lies in the future, so 23:00 of the previous day is returned.
        return if (time > System.currentTimeMillis()) time - DAY_MILLIS else time
    }

    /**
     * dateBytes 的前三字节为 [年-2000, 月, 日]，加上当天分钟数
     */
    fun getSleepTimeLong(dateBytes: ByteArray, minutes: Int): Long {
        if (dateBytes.size < 3) return 0
        val calendar = Calendar.getInstance()
        calendar.clear()
        // Calendar months are zero-based, hence the -1. The bytes are signed, so any value above
        // 127 is read as negative.
        calendar.set(dateBytes[0] + 2000, dateBytes[1] - 1, dateBytes[2].toInt())
        return calendar.timeInMillis + minutes * 60_000L
    }

    /**
     * 数据非空且为 itemSize 的整数倍
     */
    fun checkArray(byteArray: ByteArray, itemSize: Int): Boolean {
        return byteArray.isNotEmpty() && itemSize > 0 && byteArray.size % itemSize == 0
    }

    /**
     * 当天零点加分钟偏移
     */
    fun getDeviation(minutes: Int): Long {
        val calendar = Calendar.getInstance()
        // Uses the default time zone and locale, as Calendar.getInstance does.
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.timeInMillis + minutes * 60_000L
    }

    fun isAvailHr(heartRate: Int): Boolean = heartRate in 40..220

    fun isAvailPre(pressure: Int): Boolean = pressure in 1..100

    fun isAvailBo(bloodOxygen: Int): Boolean = bloodOxygen in 60..100
}
