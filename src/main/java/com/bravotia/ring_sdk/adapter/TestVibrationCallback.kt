/*
 * Turns the ring's Boolean vibration answer into a Result through a single-use guard.
 */
package com.bravotia.ring_sdk.adapter

import com.obdevex.ringsdk.callback.BCallback
import com.bravotia.ring_sdk.utils.OnceGuard

/** Single-shot `testVibration` completer. */
internal class TestVibrationCallback(
    private val guard: OnceGuard<Result<Boolean>>
) : BCallback {

    override fun result(r: Boolean) {
        // A false answer still completes as success.
        guard.call(Result.success(r))
    }
}
