/*
 * Sends a request to the host and port held in gluModel, waits at most ten seconds, and throws
 * IOException if no result arrives.
 */
package com.obdevex.ringsdk.bloodglu

import java.io.IOException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.withTimeoutOrNull

suspend inline fun <reified T> retryQuestResult(request: String): T {
    val result = withTimeoutOrNull(10000) {
        socketRequest<T>(
            BleBloodGluDataUtil.gluModel.serviceUrl,
            BleBloodGluDataUtil.gluModel.servicePort.toInt(),
            Ref.ObjectRef<String>().apply { element = request },
            Ref.BooleanRef()
        )
    }
    
    // Null here means the 10000 ms limit ran out before socketRequest finished.
    if (result == null) {
        throw IOException("Socket request timeout")
    }
    
    return result
}
