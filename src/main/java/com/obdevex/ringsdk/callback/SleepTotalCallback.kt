/*
 * Delivers sleep summaries without stage details in one list.
 */
package com.obdevex.ringsdk.callback

import com.obdevex.ringsdk.bean.SleepSummary

fun interface SleepTotalCallback {
    fun sleepTotal(bean: MutableList<SleepSummary>)
}
