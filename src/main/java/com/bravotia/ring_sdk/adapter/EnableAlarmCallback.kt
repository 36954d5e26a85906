/*
 * Delivers the enable-alarm result through the guard; a false outcome still arrives as
 * Result.success(false), never as a failure.
 */
package com.bravotia.ring_sdk.adapter

import android.util.Log
import com.obdevex.ringsdk.callback.BCallback
import com.bravotia.ring_sdk.utils.OnceGuard

class EnableAlarmCallback(
    private val guard: OnceGuard<Result<Boolean>>
) : BCallback {
    override fun result(ok: Boolean) {
        Log.d("RingSDK.Android", "enableAlarm: result=$ok")
        guard.call(Result.success(ok))
    }
}
