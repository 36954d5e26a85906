package com.bravotia.ring_sdk.adapter

import com.obdevex.ringsdk.callback.BCallback

/** Forwards the SDK's acceptance result for a notification vibration. */
internal class NotificationVibrationAcceptedCallback(
    private val respond: (Any?) -> Unit,
) : BCallback {
    /**
     * The Boolean is passed on as is.
     */
    override fun result(r: Boolean) = respond(r)
}
