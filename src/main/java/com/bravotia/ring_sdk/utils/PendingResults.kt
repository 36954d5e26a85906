/*
 * Wraps Flutter method-channel results so that each is answered once, and any still unanswered get
 * a DETACHED error when close runs. The first call on a wrapper removes its key and forwards the
 * reply; later calls find nothing. After close, newly tracked results fail at once.
 */
package com.bravotia.ring_sdk.utils

import android.util.Log
import io.flutter.plugin.common.MethodChannel

class PendingResults {
    private val lock = Any()
    private val pending = linkedMapOf<Any, MethodChannel.Result>()
    private var closed = false

    fun track(result: MethodChannel.Result): MethodChannel.Result {
        val key = Any()
        val accepted = synchronized(lock) {
            if (closed) {
                false
            } else {
                pending[key] = result
                true
            }
        }
        if (!accepted) {
            deliver(result) { it.error("DETACHED", "Engine detached", null) }
        }

        return object : MethodChannel.Result {
            override fun success(value: Any?) = finish(key) { it.success(value) }

            override fun error(code: String, message: String?, details: Any?) {
                finish(key) { it.error(code, message, details) }
            }

            override fun notImplemented() = finish(key) { it.notImplemented() }
        }
    }

    fun close() {
        val outstanding = synchronized(lock) {
            closed = true
            pending.values.toList().also { pending.clear() }
        }
        outstanding.forEach { deliver(it) { r -> r.error("DETACHED", "Engine detached", null) } }
    }

    private fun finish(key: Any, action: (MethodChannel.Result) -> Unit) {
        // Removal under the lock decides which of a racing reply or close delivers; the recipient
        // call itself runs outside the lock.
        val result = synchronized(lock) { pending.remove(key) } ?: return
        deliver(result, action)
    }

    /**
     * Exceptions from the recipient are logged and swallowed, so one failed delivery cannot stop
     * close from answering the rest.
     */
    private fun deliver(result: MethodChannel.Result, action: (MethodChannel.Result) -> Unit) {
        try {
            action(result)
        } catch (_: Exception) {
            Log.w("RingSDK.Results", "Result recipient unavailable")
        }
    }

}
