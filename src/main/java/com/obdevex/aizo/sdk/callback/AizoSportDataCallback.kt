/*
 * Callback that receives one workout: its summary and its detail records.
 */
package com.obdevex.aizo.sdk.callback

import com.obdevex.aizo.sdk.bean.SportDetail
import com.obdevex.aizo.sdk.bean.SportTotal

interface AizoSportDataCallback {
    fun sport(total: SportTotal, detailList: List<SportDetail>)
}
