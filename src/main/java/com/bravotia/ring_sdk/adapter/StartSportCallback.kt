/*
 * Finishes a pending startSport once the ring answers. The SDK result is moved onto the main
 * handler, checked against the session that made the request, and turned into at most one Result
 * through the OnceGuard.
 */
package com.bravotia.ring_sdk.adapter

import com.obdevex.ringsdk.callback.ICallback
import com.bravotia.ring_sdk.utils.OnceGuard
import com.bravotia.ring_sdk.utils.SessionSupersededException

/**
 * Completes `startSport` once the ring answers sportStart, and starts live polling on success.
 */
internal class StartSportCallback(
    private val adapter: AndroidRingSDKAdapter,
    private val guard: OnceGuard<Result<Map<String, Any?>>>,
    private val sportId: Long,
    private val canContinue: () -> Boolean,
    private val requestedMac: String?
) : ICallback {

    override fun result(r: Int) {
        adapter.mainHandler.post {
            // An answer arriving after the guard has already completed is dropped.
            if (guard.isCompleted) return@post
            // If the session, sport or device has moved on, the caller sees
            // SessionSupersededException instead.
            if (!adapter.startSportOwnsSession(canContinue, sportId, requestedMac)) {
                guard.call(Result.failure(SessionSupersededException()))
                return@post
            }
            if (r == 1) {
                guard.call(Result.success(mapOf("status" to "started", "sportID" to sportId.toString())))
                adapter.startSportPolling()
            } else {
                // Any code other than 1 fails, and no polling starts.
                guard.call(Result.failure(Exception("sportStart failed: r=$r")))
            }
        }
    }
}
