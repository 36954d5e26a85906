package com.obdevex.aizo.ble.util

/**
 * A task that runs when awaited.
 */
interface IAwait<T> {
    suspend fun await(): T
}
