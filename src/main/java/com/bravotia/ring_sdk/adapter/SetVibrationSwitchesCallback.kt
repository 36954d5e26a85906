/*
 * Passes the vendor's boolean vibration switch result to the once-guard as a success, without
 * checking it.
 */
package com.bravotia.ring_sdk.adapter

import com.obdevex.ringsdk.callback.BCallback
import com.bravotia.ring_sdk.utils.OnceGuard

internal class SetVibrationSwitchesCallback(private val guard: OnceGuard<Result<Boolean>>) :
    BCallback {
    override fun result(r: Boolean) = guard.call(Result.success(r))
}
