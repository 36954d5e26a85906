/*
 * Stand-in for Tencent's MMKV key-value store (its AAR needs native Android libraries that don't load
 * on the JVM): one process-wide store with the calls this project and the Serialize stand-in make.
 */
package com.tencent.mmkv

import java.util.concurrent.ConcurrentHashMap

class MMKV private constructor() {
    private val values = ConcurrentHashMap<String, Any>()

    fun containsKey(key: String): Boolean = values.containsKey(key)

    fun decode(key: String): Any? = values[key]

    fun encode(key: String, value: Any?): Boolean {
        if (value == null) values.remove(key) else values[key] = value
        return true
    }

    companion object {
        private val default = MMKV()

        @JvmStatic
        fun defaultMMKV(): MMKV? = default
    }
}
