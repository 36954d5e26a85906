/*
 * Relays SDK connection events: each handler updates BtHelper's connection LiveData, resets the
 * reconnect counter on disconnect or error, and then forwards the event to BtHelper.callbackList
 * in registration order.
 */
package com.obdevex.ringsdk.be

import com.obdevex.aizo.sdk.callback.AizoDeviceConnectCallback
import com.obdevex.ringsdk.ext.logIx

internal class BtConnectCallback : AizoDeviceConnectCallback {
    override fun connect() {
        "AizoDeviceConnectCallback conneted".logIx("")
        BtHelper.connectLive.postValue( true)
        BtHelper.connectStatus.postValue(ConnectStatus.Connected)
        // runCatching swallows any exception thrown by a listener, so the loop stops there and
        // later listeners miss this event.
        runCatching {
            for (i in 0 until BtHelper.callbackList.size) {
                BtHelper.callbackList[i].connect()
            }
        }
    }

    override fun disconnect() {
        BtHelper.connectLive.postValue(false)
        "AizoDeviceConnectCallback disconnet".logIx("")
        // Resetting reconState to 0 lets the next reconnect sequence count from the start again.
        BtHelper.cleanReconnectState()
        BtHelper.connectStatus.postValue(ConnectStatus.DisConnected)
        runCatching {
            for (i in 0 until BtHelper.callbackList.size) {
                BtHelper.callbackList[i].disconnect()
            }
        }
    }

    override fun connectError(throwable: Throwable, state: Int) {
        // Fail carries the SDK's state code so observers can tell failure kinds apart.
        BtHelper.connectStatus.postValue(ConnectStatus.Fail(state))
        BtHelper.connectLive.postValue(false)
        "AizoDeviceConnectCallback error".logIx("")
        BtHelper.cleanReconnectState()
        runCatching {
            for (i in 0 until BtHelper.callbackList.size) {
                BtHelper.callbackList[i].connectError(throwable, state)
            }
        }
    }
}
