/*
 * Receives OTA progress, success, or an integer failure state code.
 */
package com.obdevex.ringsdk.callback

interface DeviceOtaResultCallback {
    fun onSuccess()
    fun onFail(state: Int)
    fun onProgress(progress: Int)
}
