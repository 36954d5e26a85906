package com.obdevex.aizo.commend.callback

/**
 * 蓝牙认证监听。authResult: 1 认证通过，0 设备拒绝，-1 设备无应答
 */
interface OnBtAuthListener {
    fun authStart()

    fun authResult(result: Int)
}
