package com.obdevex.aizo.result

/**
 * 请求蓝牙认证回复
 *
 * @property mac String        MAC 地址
 * @property password String   密码
 * @property cmd Byte          命令类型
 * @property authStatus Int    认证结果
 * @property deviceType Int    设备类型
 */
data class AuthBtResult(
    val mac: String,
    val password: String,
    val cmd: Byte = 0x70.toByte(),
    val authStatus: Int = 0,
    val deviceType: Int = -1
)
