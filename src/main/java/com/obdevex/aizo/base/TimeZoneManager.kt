/*
 * Reads the device's default time zone and converts timestamps between local time and UTC by
 * adding or subtracting a millisecond offset. getCurrentTimeZoneInfo collects the zone's id, name,
 * raw offset and current offset, and formatOffset renders each offset as a signed hours:minutes
 * string. The conversion and index helpers take the offset as an argument, for example from
 * getTimeZoneOffset(). With the default offset of 0, they return their input unchanged.
 */
package com.obdevex.aizo.base

import java.util.TimeZone
import kotlin.math.abs

/**
 * TimeZoneManager 类负责实现对系统时区信息的读取，以及处理不同时区间的时间戳转换。
 */
object TimeZoneManager {

    /**
     * 时区数据模型，包含时区ID、显示名称以及UTC偏移量。
     */
    data class TimeZoneInfo(
        val id: String,
        val displayName: String,
        val rawOffset: Int,
        val formattedOffset: String,
        val currentOffset: Int,
        val currentFormattedOffset: String
    )

    /**
     * 获取系统可选时区列表
     */
    fun getAllTimeZones(): List<String> {
        /**
         * Sorted alphabetically by ID string, not by offset.
         */
        return TimeZone.getAvailableIDs().sorted()
    }

    fun getTimeZoneOffset() : Int {
        return getCurrentTimeZoneInfo().currentOffset
    }
    /**
     * 获取当前设备的时区信息
     */
    fun getCurrentTimeZoneInfo(): TimeZoneInfo {
        val currentTimeZone = TimeZone.getDefault()
        // getOffset(now) includes daylight saving at this instant, unlike rawOffset.
        val now = System.currentTimeMillis()
        return TimeZoneInfo(
            id = currentTimeZone.id,
            displayName = currentTimeZone.displayName,
            rawOffset = currentTimeZone.rawOffset,
            formattedOffset = formatOffset(currentTimeZone.rawOffset),
            currentOffset = currentTimeZone.getOffset(now),
            currentFormattedOffset = formatOffset(currentTimeZone.getOffset(now))
        )
    }

    /**
     * 获取系统时区的偏移毫秒数。
     */
    fun getSystemTimeZoneOffset(): Int {
        return TimeZone.getDefault().getOffset(System.currentTimeMillis())
    }

    /**
     * 将本地时间戳转换为 UTC 时间戳。
     */
    fun timestampCurTimezoneToUtc(curTimestamp: Long, timeOffset: Int = 0): Long {
        // Example: a local 3_600_000 with offset 3_600_000 (UTC+1) gives 0.
        return curTimestamp - timeOffset
    }

    /**
     * 将 UTC 时间戳转换为本地时间戳。
     */
    fun timestampUtcToCurTimezone(utcTimestamp: Long, timeOffset: Int = 0): Long {
        return utcTimestamp + timeOffset
    }

    /**
     * 获取时区索引（以15分钟为单位）
     */
    fun getTimeZoneIndex(timeOffset: Int): Int {
        // Integer division truncates toward zero: 20_700_000 ms (+5:45) gives 23, and -12_600_000
        // ms (-3:30) gives -14.
        return timeOffset / 1000 / 60 / (15)
    }

    private fun formatOffset(offsetMillis: Int): String {
        val hours = offsetMillis / (1000 * 60 * 60)
        // The abs keeps minutes non-negative, so -12_600_000 ms gives hours -3 and minutes 30,
        // printed as "-03:30".
        val minutes = abs((offsetMillis / (1000 * 60)) % 60)
        return String.format("%+03d:%02d", hours, minutes)
    }
}
