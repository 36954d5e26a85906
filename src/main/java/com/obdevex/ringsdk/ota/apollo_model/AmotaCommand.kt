/*
 * Command kinds used in the AMOTA firmware update exchange.
 */
package com.obdevex.ringsdk.ota.apollo_model

/**
 * AMOTA 命令, 线上编码见 ApolloPkgUtil.amOtaCmd2Byte
 */
enum class AmotaCommand {
    AMOTA_CMD_UNKNOWN,
    AMOTA_CMD_FW_HEADER,
    AMOTA_CMD_FW_DATA,
    AMOTA_CMD_FW_VERIFY,
    AMOTA_CMD_FW_RESET
}
