package com.obdevex.aizo.ble.util

import com.obdevex.aizo.ble.ext.alog
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * Coroutine scope for one owner. Work runs on IO threads, or on the main thread when main is true.
 * close() cancels the running work; the scope stays usable for the next launch.
 */
class ALifeScope(main: Boolean = false) {

    private val scope = CoroutineScope(SupervisorJob() + if (main) Dispatchers.Main.immediate else Dispatchers.IO)

    fun launch(block: suspend CoroutineScope.() -> Unit): Job = launch(block, null)

    /**
     * Runs block; onCatch gets any failure except cancellation, onStart runs first and onFinally last.
     */
    fun launch(
        block: suspend CoroutineScope.() -> Unit,
        onCatch: ((Throwable) -> Unit)?,
        onStart: (() -> Unit)? = null,
        onFinally: (() -> Unit)? = null
    ): Job = scope.launch {
        try {
            onStart?.invoke()
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            if (onCatch != null) onCatch(e) else alog(e)
        } finally {
            onFinally?.invoke()
        }
    }

    fun close() {
        scope.coroutineContext.cancelChildren()
    }
}
