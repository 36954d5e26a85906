package com.obdevex.ringsdk.bean

/** Device information (7878 info packet). */
data class WatchAboutBean(
    val terminalPlatform: String = "",
    val customerCode: String = "",
    val hwModel: String = "",
    val sfVersion: String = "",
    val resVersion: String = "",
    val batteryModel: String = "",
    val serialNumber: String = "",
    val reserved: String = "",
    val uiSystemVer: String = "",
    val hwVersion: String = "",
    val mac: String? = null,
)
