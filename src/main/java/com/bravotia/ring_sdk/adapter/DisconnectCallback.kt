/*
 * Forwards the SDK's disconnect result to the shared disconnect terminal, labelled as the callback
 * source.
 */
package com.bravotia.ring_sdk.adapter

import com.obdevex.ringsdk.callback.BCallback
import com.bravotia.ring_sdk.utils.DisconnectTerminal

internal class DisconnectCallback(
    private val terminal: DisconnectTerminal
) : BCallback {
    override fun result(ok: Boolean) {
        terminal.finish("callback", ok)
    }
}
