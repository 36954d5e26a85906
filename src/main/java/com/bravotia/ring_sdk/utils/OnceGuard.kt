/*
 * Runs a stored handler at most once, however often and from however many threads call is invoked,
 * because the compare-and-set lets only one caller through.
 */
package com.bravotia.ring_sdk.utils

import java.util.concurrent.atomic.AtomicBoolean

/**
 * 确保 handler 在多次调用中只执行一次。
 *
 * 首次调用 [call] 时，先执行注册的完成回调，再执行实际 handler。
 */
class OnceGuard<T>(private var handler: ((T) -> Unit)?) {
    private val fired = AtomicBoolean(false)
    private var onCompleteBlock: (() -> Unit)? = null

    fun onComplete(block: () -> Unit): OnceGuard<T> {
        onCompleteBlock = block
        return this
    }

    fun call(value: T) {
        if (fired.compareAndSet(false, true)) {
            val delegate = handler
            val completion = onCompleteBlock
            // Both references are dropped before they run, so later calls hold nothing and a block
            // set after firing never runs.
            handler = null
            onCompleteBlock = null
            completion?.invoke()
            delegate?.invoke(value)
        }
    }

    val isCompleted: Boolean get() = fired.get()
}
