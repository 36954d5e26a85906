package com.obdevex.aizo.ble.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Date formatting for logs.
 */
object TimeUtil {
    /** yyyy-MM-dd HH:mm:ss */
    fun getTime1(time: Long): String = format("yyyy-MM-dd HH:mm:ss", time)

    /** yyyy-MM-dd HH:mm */
    fun getTime2(time: Long): String = format("yyyy-MM-dd HH:mm", time)

    /** yyyy-MM-dd, the name of a day's log file */
    fun getTime3(time: Long): String = format("yyyy-MM-dd", time)

    private fun format(pattern: String, time: Long): String =
        SimpleDateFormat(pattern, Locale.getDefault()).format(Date(time))
}
