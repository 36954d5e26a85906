/*
 * Same sendHex signature as OnDeviceOtherHexListener; only the bytes delivered differ.
 */
package com.obdevex.aizo.commend.callback

/**
 * 接收设备发来的所有原始数据（未解析的整帧）
 */
interface OnOriginalHexListener {
    fun sendHex(data: ByteArray)
}
