/*
 * Only logs that the ring acknowledged the stop command; the measurement values in the result are
 * never read.
 */
package com.bravotia.ring_sdk.adapter

import android.util.Log
import com.obdevex.ringsdk.measure.MeasureResult
import com.obdevex.ringsdk.measure.MeasureResultCallback

internal class StopMeasureResultCallback : MeasureResultCallback {
    override fun measureResult(bean: MeasureResult) {
        Log.d("RingSDK.Android", "sendStopMeasureCommand: ring acknowledged stop")
    }
}
