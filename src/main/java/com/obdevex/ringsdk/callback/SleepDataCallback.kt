/*
 * Delivers sleep records as one mutable list per call.
 */
package com.obdevex.ringsdk.callback

import com.obdevex.ringsdk.bean.SleepRecord

fun interface SleepDataCallback {
    fun sleepData(bean: MutableList<SleepRecord>)
}
