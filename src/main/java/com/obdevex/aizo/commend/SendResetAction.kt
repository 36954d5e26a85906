/*
 * A single stateless instance that tells any given callback to reset.
 */
package com.obdevex.aizo.commend

import com.obdevex.aizo.sdk.callback.AizoResetCallback

internal object SendResetAction : (AizoResetCallback) -> Unit {
    override fun invoke(callback: AizoResetCallback) {
        callback.reset()
    }
}
