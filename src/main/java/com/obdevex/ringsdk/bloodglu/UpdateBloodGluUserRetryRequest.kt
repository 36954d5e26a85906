/*
 * Sends a user-update request over a socket to the host and port held in the glucose model, and
 * gives the whole exchange ten seconds.
 */
package com.obdevex.ringsdk.bloodglu

import com.obdevex.ringsdk.bean.UserUpdate
import java.io.IOException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.withTimeoutOrNull

internal class UpdateBloodGluUserRetryRequest(
    private val request: String
) {

    suspend operator fun invoke(): UserUpdate {
        val server = BleBloodGluDataUtil.gluModel.serviceUrl
        val port = BleBloodGluDataUtil.gluModel.servicePort.toInt()
        // These holders are shared with the socket request, which may swap in a token-patched
        // request and toggle the flag; the flag starts false.
        val tempJsonString = Ref.ObjectRef<String?>().apply {
            element = request
        }
        val refreshTokenFlag = Ref.BooleanRef()
        // The 10000 ms limit covers every round trip, token refresh included; on expiry
        // cancellation closes the socket and an IOException is thrown.
        return withTimeoutOrNull(10000L) {
            UpdateBloodGluUserSocketRequest(
                server = server,
                port = port,
                requestJsonString = tempJsonString,
                refreshTokenFlag = refreshTokenFlag
            )()
        } ?: throw IOException("Socket request timeout")
    }
}
