package com.obdevex.ringsdk.measure

/** onStart/onEnd: 0 failed or not connected, 1 ok, else the ring's code. */
interface ContinuousMeasureListener {
    fun onStart(code: Int)
    fun onEnd(code: Int)
    fun onReceiveData(data: ContinuousMeasureData)
}
