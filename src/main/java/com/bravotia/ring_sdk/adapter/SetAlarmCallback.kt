/*
 * Logs the vendor's alarm result and completes the once-guard with that boolean as a success.
 */
package com.bravotia.ring_sdk.adapter

import android.util.Log
import com.obdevex.ringsdk.callback.BCallback
import com.bravotia.ring_sdk.utils.OnceGuard

internal class SetAlarmCallback(private val guard: OnceGuard<Result<Boolean>>) : BCallback {
    override fun result(r: Boolean) {
        Log.d("RingSDK.Android", "setAlarm: result=$r")
        guard.call(Result.success(r))
    }
}
