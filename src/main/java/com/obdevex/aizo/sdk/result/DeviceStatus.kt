package com.obdevex.aizo.sdk.result

/**
 * 设备实时状态（38 38 02 的回复），electricity 为电量百分比
 */
data class DeviceStatus(
    var electricity: Int = 0
)
