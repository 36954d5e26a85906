/*
 * Holds a sleep summary with its list of sleep details and passes both, as received, to whichever
 * callback invokes it.
 */
package com.obdevex.aizo.commend

import com.obdevex.aizo.sdk.bean.SleepDetail
import com.obdevex.aizo.sdk.bean.SleepTotal
import com.obdevex.aizo.sdk.callback.AizoSleepCallback

internal class SendSleepAction(
    private val sleepTotal: SleepTotal,
    private val detailList: List<SleepDetail>
) : (AizoSleepCallback) -> Unit {
    override fun invoke(callback: AizoSleepCallback) {
        callback.sleep(sleepTotal, detailList)
    }
}
