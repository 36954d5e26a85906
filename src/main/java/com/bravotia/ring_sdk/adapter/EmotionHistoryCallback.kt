/*
 * Continues the emotion history fetch when the emotion authority request answers, logging the
 * answer and starting the fetch whether it is true or false.
 */
package com.bravotia.ring_sdk.adapter

import com.obdevex.ringsdk.callback.BCallback
import com.bravotia.ring_sdk.utils.OnceGuard
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

class EmotionHistoryCallback(
    private val adapter: AndroidRingSDKAdapter,
    private val canContinue: () -> Boolean,
    private val attempt: Int,
    private val guard: OnceGuard<Result<List<Map<String, Any?>>>>,
    private val fetchStarted: AtomicBoolean,
    private val preflightTimeout: Ref.ObjectRef<Runnable>,
    private val currentTime: Long
) : BCallback {
    override fun result(ok: Boolean) {
        adapter.nativeLog("I", "fetchEmotionHistory: emotion authority=$ok (not gating)")
        // Every piece of state captured by the caller, including the guard, started flag and
        // preflight timeout, goes through unchanged to the adapter's fetch step.
        adapter.fetchEmotionHistoryStartFetch(
            canContinue, attempt, guard, fetchStarted, preflightTimeout, currentTime
        )
    }
}
