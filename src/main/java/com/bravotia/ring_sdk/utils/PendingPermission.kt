/*
 * Holds at most one pending value with its request code: begin refuses while one is pending, take
 * returns the value only for the matching code, and cancel drops it whatever the code.
 */
package com.bravotia.ring_sdk.utils

import java.util.concurrent.atomic.AtomicInteger

/**
 * 保存一次性权限请求及其 request code。
 */
class PendingPermission<T> {
    private var pending: Pair<Int, T>? = null

    @Synchronized
    fun begin(value: T): Int? {
        if (pending != null) return null

        val code = nextCode.get()
        if (code > 0xFFFF) return null

        val nextCode = nextCode.getAndIncrement()
        if (nextCode > 0xFFFF) return null

        pending = nextCode to value
        return nextCode
    }

    @Synchronized
    fun take(code: Int): T? {
        val current = pending ?: return null
        if (current.first != code) return null

        pending = null
        return current.second
    }

    @Synchronized
    fun cancel(): T? {
        val current = pending?.second
        pending = null
        return current
    }

    companion object {
        /**
         * Shared by all instances, so the first begin anywhere returns 0x4DB3 and the next returns
         * 0x4DB4; past 0xFFFF, begin returns null.
         */
        private val nextCode = AtomicInteger(0x4DB3)
    }
}
