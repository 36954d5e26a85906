/*
 * Delivers detailed sleep records, same shape as SleepDataCallback.
 */
package com.obdevex.ringsdk.callback

import com.obdevex.ringsdk.bean.SleepRecord

fun interface SleepDetailCallback {
    fun sleepDetail(bean: MutableList<SleepRecord>)
}
