/*
 * Fetches OTA info for a device on an IO task and passes it to the callback.
 */
package com.obdevex.ringsdk

import com.obdevex.ringsdk.bean.DeviceOtaInfo
import com.obdevex.ringsdk.bean.FirmwareParams
import com.obdevex.ringsdk.callback.DeviceOtaQueryCallback
import com.obdevex.ringsdk.ota.OtaQueryManager
import com.obdevex.aizo.ble.util.Ktx.runIo

internal suspend fun deliverDeviceOtaInfo(
    callback: DeviceOtaQueryCallback,
    deviceInfo: FirmwareParams
) {
    // Suspends until the query finishes, so the callback gets only the completed result.
    val info: DeviceOtaInfo = runIo { OtaQueryManager.queryOtaInfo(deviceInfo) }.await()
    callback.OnDeviceOtaQueryResponse(info)
}
