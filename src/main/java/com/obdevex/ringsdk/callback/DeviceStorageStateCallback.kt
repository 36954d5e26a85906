/*
 * Single-method callback delivering one storage state result.
 */
package com.obdevex.ringsdk.callback

import com.obdevex.ringsdk.bean.callback.DeviceStorageCallbackBean

fun interface DeviceStorageStateCallback {
    fun onResult(result: DeviceStorageCallbackBean)
}
