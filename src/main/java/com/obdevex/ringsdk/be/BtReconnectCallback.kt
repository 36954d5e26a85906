/*
 * Counts reconnect events in BtHelper.reconState: 0 becomes 1, 1 becomes 2, 2 stays.
 */
package com.obdevex.ringsdk.be

import com.obdevex.aizo.ble.callback.ReconnectCallback

internal class BtReconnectCallback : ReconnectCallback {
    override fun reconnect() {
        when (BtHelper.reconState) {
            0 -> BtHelper.reconState = 1
            1 -> BtHelper.reconState = 2
        }
    }
}
