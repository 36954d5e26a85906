/*
 * Passes the SDK's cleanup result to the disconnect terminal, tagged as coming from the callback.
 */
package com.bravotia.ring_sdk.adapter

import com.obdevex.ringsdk.callback.BCallback
import com.bravotia.ring_sdk.utils.DisconnectTerminal

internal class CleanupTimeoutCallback(
    private val terminal: DisconnectTerminal
) : BCallback {
    override fun result(ok: Boolean) {
        terminal.finish("callback", ok)
    }
}
