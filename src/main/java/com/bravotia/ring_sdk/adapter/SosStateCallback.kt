/*
 * Reports the SDK's SOS switch status to the guard as a map.
 */
package com.bravotia.ring_sdk.adapter

import com.obdevex.ringsdk.callback.ICallback
import com.bravotia.ring_sdk.utils.OnceGuard
import kotlin.Result

internal class SosStateCallback(
    private val guard: OnceGuard<Result<Map<String, Any>>>,
) : ICallback {
    /**
     * hidCount is always sent as 0; any status other than 1, errors included, reads as disabled.
     */
    override fun result(status: Int) {
        // status: 1 = 开启
        guard.call(
            Result.success(
                mapOf(
                    "enabled" to (status == 1),
                    "hidCount" to 0,
                ),
            ),
        )
    }
}
