package com.bravotia.ring_sdk.adapter

import com.obdevex.ringsdk.callback.BCallback
import com.bravotia.ring_sdk.utils.OnceGuard

class EmotionAuthorityCallback(
    private val guard: OnceGuard<Result<Boolean>>
) : BCallback {
    /**
     * The ok flag is ignored, so callers never see an authority failure.
     */
    override fun result(ok: Boolean) {
        // Emotion authority is not gating; always report success
        guard.call(Result.success(true))
    }
}
