/*
 * Long extensions over millisecond timestamps: most hand truncation or period-end work to
 * TimeUtil, while the rest compare against the current time, format dates with appLocale, or
 * render durations as zero-padded strings.
 */
package com.obdevex.ringsdk.ext

import com.obdevex.ringsdk.util.TimeUtil
import java.text.SimpleDateFormat
import java.util.Date

//清理到年
fun Long.cleanYear(): Long {
    return TimeUtil.cleanYear(this)
}

//判断是否是今年
fun Long.isCurrentYear(): Boolean {
    return this.cleanYear() == System.currentTimeMillis().cleanYear()
}

//周日期计算
fun Long.cleanWeek(): Long {
    return TimeUtil.cleanWeek(this)
}

//周结束的时间
fun Long.endWeek(): Long {
    return TimeUtil.endWeek(this)
}

//月结束的时间
fun Long.endMonth(): Long {
    return TimeUtil.endMonth(this)
}

//年结束的时间
fun Long.endYear(): Long {
    return TimeUtil.endYear(this)
}

//清理到月
fun Long.cleanMonth(): Long {
    return TimeUtil.cleanMonth(this)
}

fun Long.cleanDay(): Long {
    return TimeUtil.cleanDay(this)
}

fun Long.isCurrentDay(): Boolean {
    return this.cleanDay() == System.currentTimeMillis().cleanDay()
}

//这个时间与一天之间的差值.按0点对比计算转成天算.时间为0点到0点之间的差值
fun Long.dayNum(): Long {
    return TimeUtil.dayNum(this.cleanDay())
}

fun Long.isYesterdayDay(): Boolean {
    // Subtracts 24 × 60 × 60 × 1000 = 86,400,000 ms from today's cleanDay value and compares the
    // receiver's cleanDay value against it.
    return this.cleanDay() == System.currentTimeMillis().cleanDay() - 1000 * 60 * 60 * 24
}

fun Long.cleanHour(): Long {
    return TimeUtil.cleanHour(this)
}

fun Long.cleanHalfHour(): Long {
    return TimeUtil.cleanHalfHour(this)
}

fun Long.clean10Minute(): Long {
    return TimeUtil.clean10Minute(this)
}

fun Long.clean5Minute(): Long {
    return TimeUtil.clean5Minute(this)
}

fun Long.cleanMinute(): Long {
    return TimeUtil.cleanMinute(this)
}

fun Long.cleanMillSec(): Long {
    return TimeUtil.cleanMillSec(this)
}

//计算每天第几个小时之间的时间戳
fun Long.dayOfHour(hourOfDay: Int): Long {
    return TimeUtil.dayOfHour(this, hourOfDay)
}


fun Long.toDataString(formatStr: String = "yyyy-MM-dd HH:mm:ss"): String {
    try {
        val simple = SimpleDateFormat(formatStr, appLocale)
        val date = Date(this)
        return simple.format(date)
    } catch (e: Exception) {
        return ""
    }
}

//毫秒转成时分秒
fun Long.millToTime(): String {
    // Integer division drops leftover milliseconds, so 90,500 ms becomes 90 s and then "00:01:30".
    val second = this / 1000L
    return second.secondToTime()
}

fun Long.secondTo2Pace(): String {
    val minute = this / 60
    // Minutes are not wrapped at 60, so 125 seconds gives minute 2 and second 5, producing 02'05".
    val second = this % 60
    val minutePar = String.format(appLocale, "%02d", minute)
    val secondPar = String.format(appLocale, "%02d", second)
    return "$minutePar'$secondPar\""
}

//秒换算成时分秒
fun Long.secondToTime(): String {
    // Splits seconds into days, hours, minutes and seconds, but the day count is left out of the
    // result, so 90,061 s (1 day 1 h 1 min 1 s) prints as "01:01:01".
    val day = this / (60 * 60 * 24)
    val hour: Long = this % (60 * 60 * 24) / (60 * 60)
    val minute: Long = this % (60 * 60 * 24) % (60 * 60) / 60
    val second: Long = this % (60 * 60 * 24) % (60 * 60) % 60
    //天
    val dayStr = String.format(appLocale, "%02d", day)
    //小时
    val hourStr = String.format(appLocale, "%02d", hour)
    //分
    val minuteStr = String.format(appLocale, "%02d", minute)
    //秒
    val secondStr = String.format(appLocale, "%02d", second)
    return "$hourStr:$minuteStr:$secondStr"
}
