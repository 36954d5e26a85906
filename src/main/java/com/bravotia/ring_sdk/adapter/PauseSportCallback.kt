/*
 * Handles the SDK's reply to a pause-sport request on the main handler. Late replies whose session
 * has been taken over are rejected; on status 1 sport polling stops and the pause is reported as
 * successful.
 */
package com.bravotia.ring_sdk.adapter

import com.obdevex.ringsdk.callback.ICallback
import com.bravotia.ring_sdk.utils.OnceGuard
import com.bravotia.ring_sdk.utils.SessionSupersededException
import kotlin.Result

internal class PauseSportCallback(
    private val adapter: AndroidRingSDKAdapter,
    private val guard: OnceGuard<Result<Boolean>>,
    private val canContinue: () -> Boolean,
    private val sportId: Long,
    private val requestedMac: String?,
) : ICallback {
    override fun result(status: Int) {
        adapter.mainHandler.post {
            // Once the guard has completed, later replies are dropped.
            if (guard.isCompleted) return@post
            // 回调晚到时，不能修改已经被接管的 SDK 会话。
            if (!adapter.pauseSportOwnsSession(canContinue, sportId, requestedMac)) {
                guard.call(Result.failure(SessionSupersededException()))
                return@post
            }
            // Polling stops only on status 1; any other status is reported as success(false), not
            // as a failure.
            if (status == 1) {
                adapter.stopSportPolling()
            }
            guard.call(Result.success(status == 1))
        }
    }
}
