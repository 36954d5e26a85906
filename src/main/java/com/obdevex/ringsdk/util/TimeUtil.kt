/*
 * Converts between epoch milliseconds, device byte-encoded times, formatted strings and
 * minute-of-day counts, and truncates timestamps to minute, half-hour, day, week, month and year
 * boundaries. Most calendar work goes through a fresh Calendar.getInstance(), so results follow
 * the default zone and locale unless the utc flag reaches the format helpers. The numbered
 * wrappers pair with the private pattern constants of the same suffix and route through
 * getTimeInMillis and getTimeStr, which turn errors into 0 or an empty string. Validity checks
 * decode device bytes, then test the value against an inclusive window in the private
 * checkDataTime.
 */
package com.obdevex.ringsdk.util

import com.obdevex.aizo.ext.binaryToBytes
import com.obdevex.aizo.ext.toByteBig
import com.obdevex.aizo.ext.toByteSmall
import com.obdevex.aizo.ext.toIntBig
import com.obdevex.ringsdk.ext.bytesToBinary
import com.obdevex.ringsdk.ext.cleanDay
import com.obdevex.ringsdk.ext.getAppLocale
import com.obdevex.ringsdk.ext.logBx
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

/**
 *时间戳操作
 */
@Suppress("unused")
object TimeUtil {

    /**
     * Fixed-length spans in milliseconds; DAY_TIME and WEEK_TIME treat every day as exactly 24
     * hours.
     */
    const val HOUR_TIME: Long = 60 * 60 * 1000
    const val DAY_TIME: Long = 24 * HOUR_TIME
    const val WEEK_TIME: Long = 7 * DAY_TIME

    /**
     * MINUTE_TIME is an Int millisecond span; DAY_MINUTE is the 1440 minutes of a day, the bound
     * that hourToNumber and numberToHour clamp below.
     */
    const val MINUTE_TIME: Int = 60 * 1000

    const val DAY_MINUTE: Int = 24 * 60

    /**
     * Both encoders default to the current time and request 8 bytes, enough for a full Long
     * millisecond value; they differ only in which ext conversion they call.
     */
    fun millisecondTimestampToByteSmall(timestamp: Long = System.currentTimeMillis()): ByteArray {
        return timestamp.toByteSmall(8)
    }

    fun millisecondTimestampToByteBig(timestamp: Long = System.currentTimeMillis()): ByteArray {
        return timestamp.toByteBig(8)
    }

    /**
     * 检验数据是否合理
     * @return 合理返回true
     */
    fun checkDataTime(timeBytes: ByteArray): Boolean {
        // Accepts the decoded time only from 30 days before now to 2 days after; fewer than six
        // bytes decode to 0, which always falls before that window and returns false.
        return checkDataTime(timeBytesToLong(timeBytes))
    }

    /**
     * 检验数据是否合理
     * @return 合理返回true
     */
    fun checkDeviceTime(timeBytes: ByteArray): Boolean {
        // Uses a wider window than checkDataTime: from the fixed lower bound up to one DAY_TIME
        // past the ext cleanDay of the current time.
        return checkDataTime(timeBytesToLong(timeBytes), 946656000000L, System.currentTimeMillis().cleanDay() + DAY_TIME)
    }

    /**
     * 检验数据是否合理
     * @return 合理返回true
     */
    fun checkDataTime(time: Long): Boolean {
        val currentTimeMillis = System.currentTimeMillis()
        // Both bounds move with the clock, so the same value can pass now and fail later.
        return checkDataTime(time, currentTimeMillis - 30 * DAY_TIME, currentTimeMillis + 2 * DAY_TIME)
    }

    /**
     * Bytes are year offset from 2000, 1-based month, day, hour, minute and second, read as signed
     * values and set on a default-zone Calendar; month byte 3 becomes Calendar month 2 because
     * Calendar months start at 0, and out-of-range fields roll over because the Calendar is
     * lenient.
     */
    fun timeBytesToLong(timeByte: ByteArray): Long {
        if (timeByte.size < 6) {
            return 0
        }
        //赋值
        val dataCalendar = Calendar.getInstance()
        dataCalendar.set(
            timeByte[0] + 2000,
            timeByte[1] - 1,
            timeByte[2].toInt(),
            timeByte[3].toInt(),
            timeByte[4].toInt(),
            timeByte[5].toInt()
        )
        // The six-argument set keeps the current time's milliseconds, so they are cleared to make
        // equal bytes give equal results.
        dataCalendar.set(Calendar.MILLISECOND, 0)
        return dataCalendar.timeInMillis
    }

    /*
     * 按位解析时间:
     * 年 0...5 (+2000), 月 6...9, 日 10...14,
     * 时 15...19, 分 20...25, 秒 26...31
     * */
    fun byteToTime(byte: ByteArray): Calendar {
        // The bit string must be at least 32 characters or substring(26..31) throws. A month field
        // of 0 would give -1 and is clamped to January, and the 6-bit year field cannot exceed an
        // offset of 63.
        val calendar = Calendar.getInstance()
        val bit: String = bytesToBinary(byte)
        calendar.set(Calendar.YEAR, 2000 + (binaryToBytes(bit.substring(0..5)).toIntBig()))
        calendar.set(Calendar.MONTH, (binaryToBytes(bit.substring(6..9)).toIntBig() - 1).let {
            when {
                it < 0 -> 0
                else -> it
            }
        })
        calendar.set(Calendar.DATE, (binaryToBytes(bit.substring(10..14)).toIntBig()))
        calendar.set(Calendar.HOUR_OF_DAY, (binaryToBytes(bit.substring(15..19)).toIntBig()))
        calendar.set(Calendar.MINUTE, (binaryToBytes(bit.substring(20..25)).toIntBig()))
        calendar.set(Calendar.SECOND, binaryToBytes(bit.substring(26..31)).toIntBig())
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar
    }

    /**
     * Parses with the given pattern in the app locale, in UTC when utc is true and the default
     * zone otherwise; any failure, such as an invalid pattern or unparseable text, returns 0L
     * instead of throwing.
     */
    fun getTimeInMillis(
        /**
         * 样式文本 [SimpleDateFormat]
         */
        formatStr: String,
        time: String,
        utc:Boolean = false
    ):Long {
        return try {
            val simpleDateFormat = SimpleDateFormat(formatStr, getAppLocale())
            simpleDateFormat.timeZone= when(utc){
                true->TimeZone.getTimeZone("UTC")
                else-> TimeZone.getDefault()
            }
            simpleDateFormat.parse(time).time
        } catch (e: Throwable) {
            0L
        }
    }

    /**
     * Inverse of getTimeInMillis, with the same locale and zone choice; any failure yields an
     * empty string.
     */
    fun getTimeStr(
        /**
         * 样式文本 [SimpleDateFormat]
         */
        formatStr: String,
        time: Long,
        utc:Boolean = false
    ):String{
        return try {
            SimpleDateFormat(formatStr, getAppLocale()).also {
                it.timeZone=when(utc){
                    true->TimeZone.getTimeZone("UTC")
                    else->TimeZone.getDefault()
                }
            }.format(Date(time))
        } catch (e: Throwable) {
            ""
        }
    }

    /** 常用格式化时间 */
    private const val TIME_FORMAT_1 = "yyyy-MM-dd HH:mm:ss:SSS"
    private const val TIME_FORMAT_2 = "yyyy-MM-dd HH:mm:ss"
    private const val TIME_FORMAT_21 = "HH:mm:ss"
    /**
     * Compact pattern without separators; only the 24 wrappers pass the utc flag through.
     */
    private const val TIME_FORMAT_24 = "yyyyMMddHHmmss"
    private const val TIME_FORMAT_3 = "yyyy/MM/dd HH:mm"
    private const val TIME_FORMAT_4 = "yyyy-MM-dd HH:mm"
    private const val TIME_FORMAT_5 = "yyyy-MM-dd"
    private const val TIME_FORMAT_6 = "yyyy-MM"
    private const val TIME_FORMAT_7 = "HH:mm"
    private const val TIME_FORMAT_8 = "M/d"
    private const val TIME_FORMAT_9 = "yyyy/MM/dd H:mm"
    private const val TIME_FORMAT_10 = "yyyy/MM"
    private const val TIME_FORMAT_11 = "yyyy/MM/dd"
    private const val TIME_FORMAT_12 = "yyyy/M/d"
    private const val TIME_FORMAT_13 = "yyyy/M"
    private const val TIME_FORMAT_14 = "M/d HH:mm"
    private const val TIME_FORMAT_15 = "d"
    private const val TIME_FORMAT_zh1 = "yyyy年MM月dd日"
    private const val TIME_FORMAT_zh2 = "yyyy年M月d日"
    private const val TIME_FORMAT_zh3 = "yyyy年M月"
    private const val TIME_FORMAT_zh4 = "M月d日 HH:mm"
    private const val TIME_FORMAT_zh5 = "M月d日"

    /**
     * Each wrapper pairs with the pattern of the same suffix and parses in the default zone;
     * patterns that omit the year or date, such as HH:mm or M/d, take the missing fields from
     * SimpleDateFormat's epoch defaults, not from today.
     */
    fun getTimeInMillis1(time: String) = getTimeInMillis(TIME_FORMAT_1, time)
    fun getTimeInMillis2(time: String) = getTimeInMillis(TIME_FORMAT_2, time)
    fun getTimeInMillis3(time: String) = getTimeInMillis(TIME_FORMAT_3, time)
    fun getTimeInMillis4(time: String) = getTimeInMillis(TIME_FORMAT_4, time)
    fun getTimeInMillis5(time: String) = getTimeInMillis(TIME_FORMAT_5, time)
    fun getTimeInMillis6(time: String) = getTimeInMillis(TIME_FORMAT_6, time)
    fun getTimeInMillis7(time: String) = getTimeInMillis(TIME_FORMAT_7, time)
    fun getTimeInMillis8(time: String) = getTimeInMillis(TIME_FORMAT_8, time)
    fun getTimeInMillis9(time: String) = getTimeInMillis(TIME_FORMAT_9, time)
    fun getTimeInMillis10(time: String) = getTimeInMillis(TIME_FORMAT_10, time)
    fun getTimeInMillis11(time: String) = getTimeInMillis(TIME_FORMAT_11, time)
    fun getTimeInMillis12(time: String) = getTimeInMillis(TIME_FORMAT_12, time)
    fun getTimeInMillis13(time: String) = getTimeInMillis(TIME_FORMAT_13, time)
    fun getTimeInMillis14(time: String) = getTimeInMillis(TIME_FORMAT_14, time)
    fun getTimeInMillis15(time: String) = getTimeInMillis(TIME_FORMAT_15, time)
    fun getTimeInMillisZh(time: String) = getTimeInMillis(TIME_FORMAT_zh1, time)
    fun getTimeInMillisZh2(time: String) = getTimeInMillis(TIME_FORMAT_zh2, time)
    fun getTimeInMillisZh3(time: String) = getTimeInMillis(TIME_FORMAT_zh3, time)
    fun getTimeInMillisZh4(time: String) = getTimeInMillis(TIME_FORMAT_zh4, time)
    fun getTimeInMillisZh5(time: String) = getTimeInMillis(TIME_FORMAT_zh5, time)

    fun getTimeInMillis24(time: String,utc:Boolean=false) = getTimeInMillis(TIME_FORMAT_24, time,utc)

    /**
     * Formatting counterparts, also in the default zone; failures come back as an empty string.
     */
    fun getTimeStr1(time: Long) = getTimeStr(TIME_FORMAT_1, time)
    fun getTimeStr2(time: Long) = getTimeStr(TIME_FORMAT_2, time)
    fun getTimeStr21(time: Long) = getTimeStr(TIME_FORMAT_21, time)
    fun getTimeStr3(time: Long) = getTimeStr(TIME_FORMAT_3, time)
    fun getTimeStr4(time: Long) = getTimeStr(TIME_FORMAT_4, time)
    fun getTimeStr5(time: Long) = getTimeStr(TIME_FORMAT_5, time)
    fun getTimeStr6(time: Long) = getTimeStr(TIME_FORMAT_6, time)
    fun getTimeStr7(time: Long) = getTimeStr(TIME_FORMAT_7, time)
    fun getTimeStr8(time: Long) = getTimeStr(TIME_FORMAT_8, time)
    fun getTimeStr9(time: Long) = getTimeStr(TIME_FORMAT_9, time)
    fun getTimeStr10(time: Long) = getTimeStr(TIME_FORMAT_10, time)
    fun getTimeStr11(time: Long) = getTimeStr(TIME_FORMAT_11, time)
    fun getTimeStr12(time: Long) = getTimeStr(TIME_FORMAT_12, time)
    fun getTimeStr13(time: Long) = getTimeStr(TIME_FORMAT_13, time)
    fun getTimeStr14(time: Long) = getTimeStr(TIME_FORMAT_14, time)
    fun getTimeStr15(time: Long) = getTimeStr(TIME_FORMAT_15, time)
    fun getTimeStrZh(time: Long) = getTimeStr(TIME_FORMAT_zh1, time)
    fun getTimeStrZh2(time: Long) = getTimeStr(TIME_FORMAT_zh2, time)
    fun getTimeStrZh3(time: Long) = getTimeStr(TIME_FORMAT_zh3, time)
    fun getTimeStrZh4(time: Long) = getTimeStr(TIME_FORMAT_zh4, time)
    fun getTimeStrZh5(time: Long) = getTimeStr(TIME_FORMAT_zh5, time)

    fun getTimeStr24(time: Long,utc:Boolean=false) = getTimeStr(TIME_FORMAT_24,time,utc)

    /**
     * Formats as HH:mm in the default zone, then converts to minutes after midnight, e.g. 14:37
     * gives 14*60 + 37 = 877.
     */
    fun timeStampToNumber(timeStamp: Long): Int {
        val time = getTimeStr7(timeStamp)
        return hourToNumber(time)
    }

    /**
     * Splits on ':' and reads the first two parts as hours and minutes; fewer than two parts gives
     * 0, and a non-numeric part counts as 0. The total is clamped to 0..1439, so "25:10" gives
     * 1510 and is cut to 1439.
     */
    fun hourToNumber(hour: String): Int {
        if (hour.isEmpty()) {
            return 0
        }
        var result = 0
        var h = 0
        var m = 0
        val timeArrays = try {
            hour.split(":").toTypedArray()
        } catch (e: Exception) {
            return result
        }
        if (timeArrays.size >= 2) {
            h = try {
                timeArrays[0].toInt()
            } catch (e: Exception) {
                0
            }
            m = try {
                timeArrays[1].toInt()
            } catch (e: Exception) {
                0
            }
        }
        result = h * 60 + m
        if (result < 0) {
            result = 0
        }
        if (result >= 24 * 60) {
            result = 24 * 60 - 1
        }
        return result
    }

    /**
     * Clamps to 0..1439 first, then prints zero-padded hours and minutes with the app locale, e.g.
     * 75 becomes "01:15" and 2000 becomes "23:59".
     */
    fun numberToHour(number: Long): String {
        var ti=number
        if (ti < 0) {
            ti = 0
        }
        if (ti >= 24 * 60) {
            ti = 24 * 60 - 1
        }
        try {
            return "${
                String.format(
                    getAppLocale(),
                    "%02d",
                    ti / 60
                )
            }:${
                String.format(
                    getAppLocale(),
                    "%02d",
                    ti % 60
                )
            }"
        } catch (e: Exception) {
            return ""
        }
    }

    /**
     * 清除毫秒部分数据
     */
    fun cleanMillSec(time: Long): Long {
        // The truncation helpers below use a fresh default-zone Calendar, so the boundaries are
        // local wall-clock ones.
        val format = Calendar.getInstance()
        format.timeInMillis = time
        format[Calendar.MILLISECOND] = 0
        return format.timeInMillis
    }

    /**
     * 清除秒部分数据
     */
    fun cleanMinute(time: Long): Long {
        // Truncates to the start of the current minute by zeroing seconds and milliseconds.
        val format = Calendar.getInstance()
        format.timeInMillis = time
        format[Calendar.SECOND] = 0
        format[Calendar.MILLISECOND] = 0
        return format.timeInMillis
    }

    /**
     * 清除分钟及以下部分数据
     */
    fun cleanHour(time: Long): Long {
        val format = Calendar.getInstance()
        format.timeInMillis = time
        format[Calendar.MINUTE] = 0
        format[Calendar.SECOND] = 0
        format[Calendar.MILLISECOND] = 0
        return format.timeInMillis
    }

    /**
     * 向下取整到半小时
     */
    fun cleanHalfHour(time: Long): Long {
        val format = Calendar.getInstance()
        format.timeInMillis = time
        // Integer division rounds the minute down to a multiple of 30, e.g. 47 becomes 30 and 29
        // becomes 0.
        val minute = format[Calendar.MINUTE] / 30 * 30
        format[Calendar.MINUTE] = minute
        format[Calendar.SECOND] = 0
        format[Calendar.MILLISECOND] = 0
        return format.timeInMillis
    }

    fun clean5Minute(time: Long): Long {
        val format = Calendar.getInstance()
        format.timeInMillis = time
        // Same rounding with step 5: minute 47 becomes 45.
        val minute = format[Calendar.MINUTE] / 5 * 5
        format[Calendar.MINUTE] = minute
        format[Calendar.SECOND] = 0
        format[Calendar.MILLISECOND] = 0
        return format.timeInMillis
    }

    fun clean10Minute(time: Long): Long {
        val format = Calendar.getInstance()
        format.timeInMillis = time
        // Step 10: minute 47 becomes 40.
        val minute = format[Calendar.MINUTE] / 10 * 10
        format[Calendar.MINUTE] = minute
        format[Calendar.SECOND] = 0
        format[Calendar.MILLISECOND] = 0
        return format.timeInMillis
    }

    /**
     * Truncates to local midnight; the body is identical to cleanDay.
     */
    fun clean(time: Long): Long {
        val format = Calendar.getInstance()
        format.timeInMillis = time
        format[Calendar.HOUR_OF_DAY] = 0
        format[Calendar.MINUTE] = 0
        format[Calendar.SECOND] = 0
        format[Calendar.MILLISECOND] = 0
        return format.timeInMillis
    }

    fun cleanDay(time: Long): Long {
        val format = Calendar.getInstance()
        format.timeInMillis = time
        format[Calendar.HOUR_OF_DAY] = 0
        format[Calendar.MINUTE] = 0
        format[Calendar.SECOND] = 0
        format[Calendar.MILLISECOND] = 0
        return format.timeInMillis
    }

    /**
     * 获取星期位置
     * @return [1(星期一),7]
     */
    fun getWeekPosi(timeInMillis: Long, calendar: Calendar = Calendar.getInstance()): Int {
        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7; subtracting 1 gives Monday=1 and Sunday=0,
        // and Sunday is then moved to 7. The passed calendar is modified, so a shared instance
        // keeps this time afterwards.
        calendar.timeInMillis = timeInMillis
        val posi = calendar[Calendar.DAY_OF_WEEK] - 1
        return if (posi == 0) {
            7
        } else {
            posi
        }
    }

    fun cleanWeek(time: Long): Long {
        val format = Calendar.getInstance()
        format.timeInMillis = time
        // Moves to local midnight, then back to Monday: a Wednesday has DAY_OF_WEEK 4, weekday 3,
        // and goes back 2 days, while Sunday maps to 7 and goes back 6 days.
        format.set(
            format.get(Calendar.YEAR),
            format.get(Calendar.MONTH),
            format.get(Calendar.DATE),
            0,
            0,
            0
        )
        format.set(Calendar.MILLISECOND, 0)
        val weekday = format.get(Calendar.DAY_OF_WEEK) - 1
        format.add(
            Calendar.DATE,
            -(if (weekday == 0) {
                7
            } else {
                weekday
            }) + 1
        )
        return format.timeInMillis
    }

    fun cleanMonth(time: Long): Long {
        val format = Calendar.getInstance()
        format.timeInMillis = time
        format.set(
            format.get(Calendar.YEAR),
            format.get(Calendar.MONTH),
            1,
            0,
            0,
            0
        )
        format.set(Calendar.MILLISECOND, 0)
        return format.timeInMillis
    }

    fun cleanYear(time: Long): Long {
        val format = Calendar.getInstance()
        format.timeInMillis = time
        format.set(
            format.get(Calendar.YEAR),
            0,
            1,
            0,
            0,
            0
        )
        format.set(Calendar.MILLISECOND, 0)
        return format.timeInMillis
    }

    fun getSleepDate(startTime: Long): Long {
        // A start more than 21 hours past startTime.cleanDay() is assigned to the following day
        // (base plus DAY_TIME); exactly 21 hours or earlier keeps the base, because the comparison
        // is strict.
        return if (startTime > startTime.cleanDay() + 21 * HOUR_TIME) {
            // 21点之后
            startTime.cleanDay() + DAY_TIME
        } else {
            startTime.cleanDay()
        }
    }

    /**
     * 自1970年起的天数
     */
    fun dayNum(time: Long): Long {
        // Plain division of epoch milliseconds, so days break at UTC midnight rather than local
        // midnight, e.g. 172,800,000 gives 2.
        return time / DAY_TIME
    }

    fun endDay(time: Long): Long {
        // Last millisecond of the local day: midnight plus DAY_TIME minus 1.
        return cleanDay(time) + DAY_TIME - 1
    }

    fun endWeek(time: Long): Long {
        // Monday midnight from cleanWeek plus seven days minus 1 ms, which is the last millisecond
        // of that Sunday.
        return cleanWeek(time) + WEEK_TIME - 1
    }

    fun endMonth(time: Long): Long {
        val format = Calendar.getInstance()
        format.timeInMillis = time
        format.set(
            format.get(Calendar.YEAR),
            format.get(Calendar.MONTH),
            1,
            0,
            0,
            0
        )
        format.set(Calendar.MILLISECOND, 0)
        // Adding one month to the first day lets Calendar supply the month length; subtracting 1
        // ms gives the last millisecond of the starting month.
        format.add(Calendar.MONTH, 1)
        return format.timeInMillis - 1
    }

    fun endYear(time: Long): Long {
        val format = Calendar.getInstance()
        format.timeInMillis = time
        format.set(
            format.get(Calendar.YEAR),
            0,
            1,
            0,
            0,
            0
        )
        format.set(Calendar.MILLISECOND, 0)
        // Same approach per year: the first instant of the next year minus 1 ms.
        format.add(Calendar.YEAR, 1)
        return format.timeInMillis - 1
    }

    fun getMonthNumber(timeInMillis: Long): Int {
        val format = Calendar.getInstance()
        format.timeInMillis = timeInMillis
        val year = format.get(Calendar.YEAR)
        val month = format.get(Calendar.MONTH)
        // Year times 12 plus the 0-based month, so consecutive months differ by 1 even across a
        // year change (December, 11, then January, 0, of the next year); subtracting two values
        // counts the months between them.
        return year * 12 + month
    }

    /**
     * 获取当天某个小时的时间戳
     */
    fun dayOfHour(time: Long, hourOfDay: Int): Long {
        val format = Calendar.getInstance()
        format.timeInMillis = time
        // Keeps the date and sets the hour; the lenient Calendar rolls an hourOfDay of 24 into the
        // next day's midnight.
        format[Calendar.HOUR_OF_DAY] = hourOfDay
        format[Calendar.MINUTE] = 0
        format[Calendar.SECOND] = 0
        format[Calendar.MILLISECOND] = 0
        return format.timeInMillis
    }

    fun getHourAndMin(time: Long): Pair<Int,Int> {
        // Treats time as a count of minutes, not milliseconds: 135 gives (2, 15).
        var hours = (time / 60).toInt()
        var minutes = (time % 60).toInt()
        logBx("hours$hours,minutes$minutes")
        return Pair(hours, minutes)
    }

    fun yearMonthDay(year: Int, month: Int, day: Int): Long {
        val format = Calendar.getInstance()
        // Starts from the current instant and overwrites every field down to milliseconds; month
        // is 1-based here, and out-of-range values roll over, e.g. day 0 gives the previous
        // month's last day.
        format[Calendar.YEAR] = year
        format[Calendar.MONTH] = month - 1
        format[Calendar.DATE] = day
        format[Calendar.HOUR_OF_DAY] = 0
        format[Calendar.MINUTE] = 0
        format[Calendar.SECOND] = 0
        format[Calendar.MILLISECOND] = 0
        return format.timeInMillis
    }

    fun yearMonth(year: Int, month: Int): Long {
        val format = Calendar.getInstance()
        format[Calendar.YEAR] = year
        format[Calendar.MONTH] = month - 1
        // Same as yearMonthDay with the day fixed to 1.
        format[Calendar.DATE] = 1
        format[Calendar.HOUR_OF_DAY] = 0
        format[Calendar.MINUTE] = 0
        format[Calendar.SECOND] = 0
        format[Calendar.MILLISECOND] = 0
        return format.timeInMillis
    }

    fun hourMinute(timeInMillis: Long): IntArray {
        val result = IntArray(2)
        val format = Calendar.getInstance()
        format.timeInMillis = timeInMillis
        // Hour in 24-hour form and minute, both in the default zone.
        result[0] = format[Calendar.HOUR_OF_DAY]
        result[1] = format[Calendar.MINUTE]
        return result
    }

    /**
     * 检验数据是否合理
     * @return 合理返回true
     */
    private fun checkDataTime(upTime: Long, timeLimitEarliest: Long, timeLimitLatest: Long): Boolean {
        // Inclusive at both ends; every public check ends up here.
        return if (upTime in timeLimitEarliest..timeLimitLatest) {
            true
        } else {
            false
        }
    }

    fun main() {

        // Prints the compact pattern in UTC and in the default zone side by side, then parses the
        // same texts both ways, so the zone offset shows as the difference.
        println("Timestamp=1772518550000, UTC time=${TimeUtil.getTimeStr24(1772518550000, true)}, " +
                "Default time=${TimeUtil.getTimeStr24(1772518550000)}")
        println("UTC Time=20260303061550, UTC timestamp=${TimeUtil.getTimeInMillis24("20260303061550", true)}, " +
                "Default timestamp=${TimeUtil.getTimeInMillis24("20260303061550")}")
        println("Beijing Time=20260303141550, UTC timestamp=${TimeUtil.getTimeInMillis24("20260303141550", true)}, " +
                "Default timestamp=${TimeUtil.getTimeInMillis24("20260303141550")}")
    }

}
