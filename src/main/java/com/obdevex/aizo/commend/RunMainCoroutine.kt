/*
 * Wraps the action as a suspend call, hands it to Ktx.runMain and awaits the returned IAwait
 * through an OnErrorReturnAwait wrapper, which simply forwards.
 */
package com.obdevex.aizo.commend

import com.obdevex.aizo.ble.util.IAwait
import com.obdevex.aizo.ble.util.Ktx
import kotlinx.coroutines.CoroutineScope

internal class RunMainCoroutine(private val action: () -> Unit) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        RunMainAction(action).runMain().onErrorReturn().await()
    }

    /** IAwait.onErrorReturn */
    private fun IAwait<Unit>.onErrorReturn(): IAwait<Unit> = OnErrorReturnAwait(this)

    /** Ktx.runMain */
    private fun (suspend () -> Unit).runMain(): IAwait<Unit> = Ktx.runMain(this)
}
