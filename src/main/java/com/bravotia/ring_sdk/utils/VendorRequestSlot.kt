/*
 * Holds at most one pending request: acquire claims the slot with a new id and returns a release
 * function, snapshot reports the holder's id and age, and release clears the slot only while that
 * same request still holds it.
 */
package com.bravotia.ring_sdk.utils

/** Single-slot owner for an asynchronous vendor request. */
internal class VendorRequestSlot(private val nowNanos: () -> Long = System::nanoTime) {
    data class Snapshot(val requestId: Long, val elapsedMs: Long)

    private class Request(val id: Long, val startedAt: Long)

    private var sequence = 0L
    private var active: Request? = null

    @Synchronized
    fun snapshot(): Snapshot? = active?.let {
        // Integer division truncates, so 2,500,000 ns gives 2 ms, and a negative difference clamps
        // to 0.
        Snapshot(it.id, ((nowNanos() - it.startedAt) / 1_000_000L).coerceAtLeast(0L))
    }

    /** Returns an idempotent terminal function, or null when a request is active. */
    @Synchronized
    fun acquire(): (() -> Boolean)? {
        if (active != null) return null
        val request = Request(++sequence, nowNanos())
        active = request
        return {
            synchronized(this) {
                if (active === request) {
                    active = null
                    true
                } else {
                    false
                }
            }
        }
    }
}
