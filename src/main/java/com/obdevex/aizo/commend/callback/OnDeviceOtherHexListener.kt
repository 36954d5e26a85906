/*
 * Unlike OnOriginalHexListener, this gets the parsed payload, not the raw frame.
 */
package com.obdevex.aizo.commend.callback

/**
 * 接收没有请求在等待的设备业务数据（payload）
 */
interface OnDeviceOtherHexListener {
    fun sendHex(data: ByteArray)
}
