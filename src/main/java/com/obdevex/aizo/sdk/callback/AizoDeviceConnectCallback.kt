/*
 * Connection callbacks: connected, disconnected, or an error with its throwable.
 */
package com.obdevex.aizo.sdk.callback

/**
 * 设备连接监听。connect 在认证、同步设备信息之后回调；state 为错误码
 */
interface AizoDeviceConnectCallback {
    fun connect()

    fun disconnect()

    fun connectError(throwable: Throwable, state: Int)
}
