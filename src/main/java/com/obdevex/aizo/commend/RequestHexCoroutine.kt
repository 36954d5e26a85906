/*
 * Registers the caller's coroutine context with the command, then returns requestHexAncs's bytes,
 * possibly null, for the request on the given channel.
 */
package com.obdevex.aizo.commend

import kotlinx.coroutines.CoroutineScope

internal class RequestHexCoroutine(
    private val commend: AizoBtCommend,
    private val requestParam: ByteArray,
    private val callBackCmd: ByteArray,
    private val channel: String,
) {

    suspend operator fun invoke(scope: CoroutineScope): ByteArray? {
        commend.addCoroutineContext(scope.coroutineContext)
        return commend.requestHexAncs(
            requestParam, callBackCmd, channel = channel)
    }
}
