/*
 * Hands the ring's boolean result straight to the guard, without wrapping it in Result.
 */
package com.bravotia.ring_sdk.adapter

import com.obdevex.ringsdk.callback.BCallback
import com.bravotia.ring_sdk.utils.OnceGuard

class ExecuteOperationCallback(
    private val finish: OnceGuard<Boolean>
) : BCallback {
    override fun result(ok: Boolean) {
        finish.call(ok)
    }
}
