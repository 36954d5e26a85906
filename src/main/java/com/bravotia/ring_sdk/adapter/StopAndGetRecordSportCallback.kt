/*
 * Receives the ring's sport record for stopAndGetRecordSport. It joins that record with the
 * separately tracked stop acknowledgement through shared Ref cells, all on the main handler.
 */
package com.bravotia.ring_sdk.adapter

import com.obdevex.ringsdk.bean.SportRecord
import com.obdevex.ringsdk.callback.SportRecordCallback
import com.bravotia.ring_sdk.utils.OnceGuard
import kotlin.jvm.internal.Ref

/** Named combiner listener joining the `stopSport` ack and the `sportRecord`. */
internal class StopAndGetRecordSportCallback(
    private val adapter: AndroidRingSDKAdapter,
    private val guard: OnceGuard<Result<Map<String, Any?>>>,
    private val recordReceived: Ref.BooleanRef,
    private val recoveredRecord: Ref.ObjectRef<SportRecord?>,
    private val stopResultReceived: Ref.BooleanRef,
    private val canContinue: () -> Boolean,
    private val requestAttempt: Int,
    private val requestedMac: String?
) : SportRecordCallback {
    override fun onSportRecord(record: SportRecord?) {
        adapter.mainHandler.post {
            // Only the first record counts; repeats, and records that arrive after completion, are
            // ignored so the stored record is never overwritten.
            if (guard.isCompleted || recordReceived.element) return@post
            // A null record still counts as received, so the pending request can still finish.
            recoveredRecord.element = record
            recordReceived.element = true
            // The shared completion check decides whether both halves are now present.
            adapter.stopAndGetRecordSportTryComplete(
                guard, stopResultReceived, recordReceived, recoveredRecord,
                canContinue, requestAttempt, requestedMac)
        }
    }
}
