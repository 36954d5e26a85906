package com.obdevex.aizo.sdk.result

/**
 * 开关配置（38 38 01 的回复）
 */
data class SwitchConfig(
    var maxDialNum: Int = 0,
    var contactCount: Int? = null
)
