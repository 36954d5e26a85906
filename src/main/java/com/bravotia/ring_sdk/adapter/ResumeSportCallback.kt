/*
 * Delivers the vendor's resume-sport result on the main handler. The guard fails with
 * SessionSupersededException when the adapter says this request no longer owns the session;
 * otherwise it succeeds with whether the code was 1, and a code of 1 also starts sport polling.
 */
package com.bravotia.ring_sdk.adapter

import android.annotation.SuppressLint
import com.obdevex.ringsdk.callback.ICallback
import com.bravotia.ring_sdk.utils.OnceGuard
import com.bravotia.ring_sdk.utils.SessionSupersededException

internal class ResumeSportCallback(
    private val adapter: AndroidRingSDKAdapter,
    private val guard: OnceGuard<Result<Boolean>>,
    private val canContinue: () -> Boolean,
    private val sportId: Long,
    private val requestedMac: String?,
) : ICallback {
    @SuppressLint("MissingPermission")
    override fun result(r: Int) {
        adapter.mainHandler.post {
            if (guard.isCompleted) return@post
            if (!adapter.resumeSportOwnsSession(canContinue, sportId, requestedMac)) {
                guard.call(Result.failure(SessionSupersededException()))
                return@post
            }
            if (r == 1) adapter.startSportPolling()
            guard.call(Result.success(r == 1))
        }
    }
}
