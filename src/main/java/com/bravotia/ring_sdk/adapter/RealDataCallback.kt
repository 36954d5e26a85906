/*
 * Packages a step-data reply into a map of steps, calories, distance and the current time, and
 * hands it to the guard on the callback's own thread without posting to the main handler.
 */
package com.bravotia.ring_sdk.adapter

import android.util.Log
import com.obdevex.ringsdk.callback.StepDataCallback
import com.bravotia.ring_sdk.utils.OnceGuard
import kotlin.Result

internal class RealDataCallback(
    private val guard: OnceGuard<Result<Map<String, Any>>>,
    private val adapter: AndroidRingSDKAdapter,
) : StepDataCallback {
    override fun onStepDataCallback(
        step: Int,
        kcal: Float,
        distance: Int,
    ) {
        // Worked example: distance 1234 becomes 12 because integer division drops the remainder,
        // and kcal 3.57 becomes 35 because toInt truncates; dateString is the time the reply
        // arrived.
        Log.d("RingSDK.Android", "getStepData: response received")
        // SDK 的 distance 整除 100 后上报
        val distanceKm = distance / 100
        // kcal 乘以 10 后取整上报
        guard.call(
            Result.success(
                mapOf(
                    "steps" to step,
                    "calories" to (kcal * 10).toInt(),
                    "distance" to distanceKm,
                    "dateString" to adapter.formatTimestamp(System.currentTimeMillis()),
                ),
            ),
        )
    }
}
