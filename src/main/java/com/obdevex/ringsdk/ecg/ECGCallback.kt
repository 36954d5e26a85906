package com.obdevex.ringsdk.ecg

import com.obdevex.ringsdk.bean.EcgDetail
import com.obdevex.ringsdk.bean.EcgTotal

/** onError: 1 start failed, 2 access denied, 3 timeout, 4 data error. */
interface ECGCallback {
    fun onStart()
    fun onError(code: Int)
    fun onReceive(pair: Pair<DoubleArray, Int>)
    fun onFinish(total: EcgTotal, details: MutableList<EcgDetail>)
}
