package com.bravotia.ring_sdk.utils

/** Carries the attempt that started an operation to the same attempt's terminal callback. */
internal class ConnectionCallbackDispatcher(
    private val currentAttempt: () -> Int,
    private val dispatch: (() -> Unit) -> Unit,
    private val onStale: () -> Unit = {},
) {
    /** Stale events report loss of current ownership; they never mark the current attempt failed. */
    fun post(attempt: Int, isEligible: () -> Boolean = { true }, action: () -> Unit) {
        dispatch {
            // Attempt and eligibility are read when the dispatched block runs, not at post time.
            // An attempt superseded while queued therefore takes the stale path.
            if (attempt == currentAttempt() && isEligible()) action() else onStale()
        }
    }

    /** Reply slots always complete, completing stale replies as `null`. */
    fun <T> reply(attempt: Int, value: T?, isEligible: () -> Boolean = { true }, completion: (T?) -> Unit) {
        dispatch {
            if (attempt == currentAttempt() && isEligible()) completion(value)
            else {
                // onStale runs before completion(null), so its effects are already visible when
                // the caller receives null.
                onStale()
                completion(null)
            }
        }
    }
}
