/*
 * Each hex request ends in exactly one of these two callbacks.
 */
package com.obdevex.aizo.commend.callback

/**
 * 请求一串hex的结果监听：onSuccess收到设备回复的完整payload（含命令字节）
 */
interface OnBleRequrestHexListener {
    fun onError(state: Int, throwable: Throwable?)

    fun onSuccess(bytes: ByteArray)
}
