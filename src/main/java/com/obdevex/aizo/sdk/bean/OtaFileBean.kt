package com.obdevex.aizo.sdk.bean

/**
 * OTA文件，otaFileType 为 OtaConstant.OTA_TYPE_RESOURCE 时按资源升级，否则按固件
 */
data class OtaFileBean(
    var otaFilePath: String,
    var otaFileType: Int
)
