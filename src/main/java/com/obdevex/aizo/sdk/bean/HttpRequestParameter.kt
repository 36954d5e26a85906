package com.obdevex.aizo.sdk.bean

/**
 * 请求服务器用的设备参数（取自 WatchAbout）
 */
data class HttpRequestParameter(
    val terminalPlatform: String?,
    val hwModel: String?,
    val sfVersion: String?,
    val resVersion: String?,
    val uiSystemVer: String?,
    val customerCode: String?,
    val batteryModel: String?,
    val serialNumber: String?,
    val reserved: String?,
    val dialShape: String,
    val displayScreenSuffix: String?,
    val mac: String
)
