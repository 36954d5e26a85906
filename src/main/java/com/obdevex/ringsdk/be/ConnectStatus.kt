package com.obdevex.ringsdk.be

/**
 * 蓝牙连接状态（BtHelper.connectStatus 的值）
 */
sealed class ConnectStatus {
    object Connected : ConnectStatus()
    object DisConnected : ConnectStatus()
    object Connecting : ConnectStatus()

    /** 连接失败，state 为底层返回的状态码 */
    data class Fail(val state: Int) : ConnectStatus()
}
