/*
 * Receives a request's failure with state and uuid, a parsed packet, or the send outcome.
 */
package com.obdevex.aizo.commend.callback

import ble.packet.BlePkgByte

interface OnBleRequrestCallback {
    // 请求失败时的回调函数
    fun onError(state: Int, throwable: Throwable?, uuid: String)

    // 请求成功时的回调函数
    fun onSuccess(blePkgByte: BlePkgByte)

    // 数据包发送结果的回调函数
    fun sendPackage(isSuccess: Boolean)
}
