/*
 * Delivers the OTA query outcome as one DeviceOtaInfo value.
 */
package com.obdevex.ringsdk.callback

import com.obdevex.ringsdk.bean.DeviceOtaInfo

fun interface DeviceOtaQueryCallback {
    fun OnDeviceOtaQueryResponse(otaInfo: DeviceOtaInfo)
}
