/*
 * Receives one live sport snapshot per call.
 */
package com.obdevex.ringsdk.callback

import com.obdevex.ringsdk.bean.SportLiveData

fun interface SportLiveDataCallback {
    fun onSportLiveData(liveData: SportLiveData)
}
