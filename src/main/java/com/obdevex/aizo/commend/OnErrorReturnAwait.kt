/*
 * Wraps another Unit await and forwards each await call straight to it.
 */
package com.obdevex.aizo.commend

import com.obdevex.aizo.ble.util.IAwait

internal class OnErrorReturnAwait(private val awaitSource: IAwait<Unit>) : IAwait<Unit> {

    override suspend fun await() {
        awaitSource.await()
    }
}
