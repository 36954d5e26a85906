package com.obdevex.aizo.sdk.result

/**
 * 设备功能配置（38 38 04 的回复），未同步时全部为 false
 */
data class WatchConfig(
    var findPhone: Boolean = false,
    var customDial: Boolean = false,
    var dial: Boolean = false,
    var alarm: Boolean = false,
    var incomingCall: Boolean = false,
    var medicine: Boolean = false,
    var drinkWater: Boolean = false,
    var sedentary: Boolean = false,
    var timeSet: Boolean = false,
    var tempSet: Boolean = false,
    var contact: Boolean = false,
    var findWatch: Boolean = false
)
