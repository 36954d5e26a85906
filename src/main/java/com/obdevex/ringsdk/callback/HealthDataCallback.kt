/*
 * Receives health record batches and a finishing call with lastTimes.
 */
package com.obdevex.ringsdk.callback

import com.obdevex.ringsdk.bean.HealthDataBean

interface HealthDataCallback {
    fun onReceive(data: MutableList<HealthDataBean>)
    fun onFinish(lastTimes: Long)
}
