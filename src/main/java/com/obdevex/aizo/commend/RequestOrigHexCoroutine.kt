/*
 * Registers the caller's coroutine context with the command, then returns requestHexAncs's
 * possibly null bytes, passing 1 as the third argument instead of a channel.
 */
package com.obdevex.aizo.commend

import kotlinx.coroutines.CoroutineScope

internal class RequestOrigHexCoroutine(
    private val commend: AizoBtCommend,
    private val requestParam: ByteArray,
    private val callBackCmd: ByteArray,
) {

    suspend operator fun invoke(scope: CoroutineScope): ByteArray? {
        commend.addCoroutineContext(scope.coroutineContext)
        return commend.requestHexAncs(
            requestParam, callBackCmd, 1)
    }
}
