/*
 * Carries eight firmware identity strings, from platform and model through versions and serial to
 * a reserved field.
 */
package com.obdevex.ringsdk.bean

data class FirmwareParams(
    val platform: String,
    val brandName: String,
    val modelName: String,
    val fwmVersion: String,
    val resVersion: String,
    val batteryCode: String,
    val productSn: String,
    val reserved: String,
)
