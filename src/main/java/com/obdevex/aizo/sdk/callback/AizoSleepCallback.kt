/*
 * Callback that receives one sleep summary together with its detail records.
 */
package com.obdevex.aizo.sdk.callback

import com.obdevex.aizo.sdk.bean.SleepDetail
import com.obdevex.aizo.sdk.bean.SleepTotal

interface AizoSleepCallback {
    fun sleep(sleepTotal: SleepTotal, detailList: List<SleepDetail>)
}
