/*
 * Wraps a sport total and its detail list so that invoking the object passes both to an
 * AizoSportDataCallback's sport method.
 */
package com.obdevex.aizo.commend

import com.obdevex.aizo.sdk.bean.SportDetail
import com.obdevex.aizo.sdk.bean.SportTotal
import com.obdevex.aizo.sdk.callback.AizoSportDataCallback

class AizoBtCommendSendSportData1(
    private val total: SportTotal,
    private val detailList: List<SportDetail>
) : Function1<AizoSportDataCallback, Unit> {
    override fun invoke(it: AizoSportDataCallback) {
        it.sport(total, detailList)
    }
}
