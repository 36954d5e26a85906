/*
 * Serves the OTA methods of a Flutter method channel. handle routes checkOtaUpdate and
 * startOtaUpdate, and each of them first checks adapter.isConnected. The check path reads the
 * firmware parameters, queries OTA info with them, and answers with a hasUpdate flag and a list of
 * package maps, then pushes a deviceInfo event. The update path answers true at once and reports
 * everything after that only as otaProgress events, which sendProgress builds and sends through
 * EventBridge.
 */
package com.bravotia.ring_sdk.scenes

import android.util.Log
import com.obdevex.ringsdk.ServiceSdkCommandV2
import com.obdevex.ringsdk.be.DeviceManager
import com.obdevex.ringsdk.bean.DeviceOtaInfo
import com.obdevex.ringsdk.callback.DeviceOtaQueryCallback
import com.obdevex.ringsdk.callback.DeviceOtaResultCallback
import com.bravotia.ring_sdk.adapter.RingSDKAdapter
import com.bravotia.ring_sdk.bridge.EventBridge
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * OTA scene — handles the OTA methods from Flutter.
 */
class OtaScene(private val adapter: RingSDKAdapter) {

    companion object {
        private const val TAG = "RingSDK.OtaScene"
    }

    /**
     * Dispatches on call.method, and any name other than the two OTA methods is answered with
     * notImplemented.
     */
    fun handle(call: MethodCall, result: MethodChannel.Result) {
        Log.d(TAG, "handle: method=${call.method}")
        when (call.method) {
            "checkOtaUpdate" -> checkOtaUpdate(result)
            "startOtaUpdate" -> {
                @Suppress("UNCHECKED_CAST")
                val args = call.arguments as? Map<String, Any?>
                val filePath = args?.get("filePath") as? String
                // A missing filePath, a non-String one and an empty one all fail here with
                // INVALID_ARG before the connection check, so startOtaUpdate always gets a
                // non-empty path.
                if (filePath.isNullOrEmpty()) {
                    result.error("INVALID_ARG", "filePath required", null)
                    return
                }
                startOtaUpdate(filePath, result)
            }
            else -> result.notImplemented()
        }
    }

    private fun checkOtaUpdate(result: MethodChannel.Result) {
        Log.d(TAG, "checkOtaUpdate called")
        if (!adapter.isConnected()) {
            Log.w(TAG, "checkOtaUpdate: device not connected")
            result.error("NOT_CONNECTED", "Device not connected", null)
            return
        }

        // A throw from getFirmwareParams is answered with OTA_CHECK_FAILED; a null result gets
        // the "no update" reply below.
        val firmwareParams = try {
            ServiceSdkCommandV2.getFirmwareParams()
        } catch (e: Exception) {
            Log.e(TAG, "getFirmwareParams failed: ${e.message}")
            result.error("OTA_CHECK_FAILED", e.message, null)
            return
        }

        if (firmwareParams == null) {
            Log.w(TAG, "checkOtaUpdate: firmwareParams is null")
            // Uses the same two keys as the query reply, so a null parameter set looks to the
            // caller like no update being available.
            result.success(mapOf("hasUpdate" to false, "packs" to emptyList<Any>()))
            return
        }

        Log.d(TAG, "checkOtaUpdate: firmwareParams=$firmwareParams")

        try {
            ServiceSdkCommandV2.getDeviceOtaInfo(firmwareParams, object : DeviceOtaQueryCallback {
                override fun OnDeviceOtaQueryResponse(otaInfo: DeviceOtaInfo) {
                    Log.d(TAG, "OnDeviceOtaQueryResponse: otaInfo=$otaInfo")
                    // Any upgradable value above zero counts as an update: 1 gives true, while 0
                    // or a negative value gives false.
                    val hasUpdate = otaInfo.upgradable > 0
                    // Each package becomes a map in which null text fields turn into empty
                    // strings, updatemode becomes its string form and updateType is passed as
                    // op.type unchanged. A null package list gives an empty packs list.
                    val packs = otaInfo.otaPackageList?.map { op ->
                        mapOf(
                            "version" to (op.version ?: ""),
                            "downloadUrl" to (op.downurl ?: ""),
                            "descCn" to (op.desc_cn ?: ""),
                            "descEn" to (op.desc_en ?: ""),
                            "updateMode" to op.updatemode.toString(),
                            "size" to (op.packsize ?: ""),
                            "shaSum" to "",
                            "updateType" to op.type,
                            "packId" to "",
                            "packName" to (op.packname ?: ""),
                            "publishTime" to (op.publishtime ?: "")
                        )
                    } ?: emptyList()
                    
                    val resultMap = mapOf(
                        "hasUpdate" to hasUpdate,
                        "packs" to packs
                    )
                    Log.d(TAG, "checkOtaUpdate result: hasUpdate=$hasUpdate, packs=${packs.size}")
                    // The reply is sent before the deviceInfo event, so a failure while sending
                    // that event is only logged and cannot turn the query into an error.
                    result.success(resultMap)
                    
                    // Send DeviceInfo event after successful OTA query
                    try {
                        // A null DeviceManager.mac is sent as an empty string. The software
                        // version comes from the firmwareParams read before the query, and
                        // hardwareVersion is always empty.
                        val macAddress = DeviceManager.mac ?: ""
                        EventBridge.sendEvent(mapOf(
                            "event" to "deviceInfo",
                            "softwareVersion" to (firmwareParams.fwmVersion ?: ""),
                            "hardwareVersion" to "",
                            "macAddress" to macAddress
                        ))
                        Log.d(TAG, "Sent deviceInfo event: softwareVersion=${firmwareParams.fwmVersion}, mac=$macAddress")
                    } catch (e: Exception) {
                        Log.w(TAG, "Failed to send deviceInfo event: ${e.message}")
                    }
                }
            })
        } catch (e: Exception) {
            Log.e(TAG, "getDeviceOtaInfo failed: ${e.message}")
            // Catches exceptions thrown by the getDeviceOtaInfo call itself and answers them with
            // the same code as a failed parameter read.
            result.error("OTA_CHECK_FAILED", e.message, null)
        }
    }

    private fun startOtaUpdate(filePath: String, result: MethodChannel.Result) {
        Log.d(TAG, "startOtaUpdate: filePath=$filePath")
        if (!adapter.isConnected()) {
            Log.w(TAG, "startOtaUpdate: device not connected")
            result.error("NOT_CONNECTED", "Device not connected", null)
            return
        }

        // The channel reply is true as soon as the device is connected, before the update starts.
        // Success, failure and progress after this reach Flutter only as otaProgress events, so a
        // throw below cannot change this reply.
        result.success(true)

        try {
            ServiceSdkCommandV2.startDeviceOtaUpdate(filePath, object : DeviceOtaResultCallback {
                override fun onSuccess() {
                    Log.d(TAG, "OTA upgrade success")
                    sendProgress("success", 1.0)
                }

                override fun onFail(state: Int) {
                    Log.e(TAG, "OTA upgrade failed: state=$state")
                    // A failure always carries progress 0.0 and an error text that holds the state
                    // code.
                    sendProgress("failed", 0.0, "Upgrade failed with state: $state")
                }

                override fun onProgress(progress: Int) {
                    Log.d(TAG, "OTA progress: $progress%")
                    // Progress arrives as a whole percentage and is divided by 100, so 45 becomes
                    // 0.45 and 100 becomes 1.0.
                    sendProgress("upgrading", progress / 100.0)
                }
            })
        } catch (e: Exception) {
            Log.e(TAG, "startDeviceOtaUpdate failed: ${e.message}")
            // e.message may be null, and in that case sendProgress leaves the error key out.
            sendProgress("failed", 0.0, e.message)
        }
    }

    /**
     * Builds the otaProgress event from status and progress, and adds an error key only when error
     * is non-null.
     */
    private fun sendProgress(status: String, progress: Double, error: String? = null) {
        val map = mutableMapOf<String, Any>(
            "event" to "otaProgress",
            "status" to status,
            "progress" to progress
        )
        if (error != null) map["error"] = error
        EventBridge.sendEvent(map)
    }
}
