package com.obdevex.aizo.ble.util

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object Ktx {

    /** Runs block on an IO thread when awaited. */
    fun <T> runIo(block: suspend () -> T): IAwait<T> = on(Dispatchers.IO, block)

    /** Runs block on the main thread when awaited (at once if already there). */
    fun <T> runMain(block: suspend () -> T): IAwait<T> = on(Dispatchers.Main.immediate, block)

    private fun <T> on(dispatcher: CoroutineDispatcher, block: suspend () -> T) = object : IAwait<T> {
        override suspend fun await(): T = withContext(dispatcher) { block() }
    }
}
