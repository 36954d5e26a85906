package com.obdevex.aizo.sdk.result

/**
 * 设备型号、固件版本等参数（38 38 03 的回复）
 * displayScreen 形如 "<名称>@<后缀>"
 */
data class WatchAbout(
    var terminalPlatform: String? = null,
    var hwModel: String? = null,
    var sfVersion: String? = null,
    var resVersion: String? = null,
    var uiSystemVer: String? = null,
    var customerCode: String? = null,
    var batteryModel: String? = null,
    var serialNumber: String? = null,
    var reserved: String? = null,
    var dialShape: Int? = null,
    var displayScreen: String? = null,
    var dialThumbWidth: Int? = null,
    var dialThumbHeight: Int? = null
)
