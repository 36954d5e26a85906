/*
 * Turns the SDK's storage-state reply into a map holding the queried type, file count and total
 * bytes. Both success and failure are posted to the adapter's main handler, so completion runs
 * there and not on the SDK's callback thread.
 */
package com.bravotia.ring_sdk.adapter

import android.util.Log
import com.obdevex.ringsdk.bean.callback.DeviceStorageCallbackBean
import com.obdevex.ringsdk.callback.DeviceStorageStateCallback
import kotlin.Result

internal class AudioStorageStatusCallback(
    private val type: Int,
    private val adapter: AndroidRingSDKAdapter,
    private val completion: (Result<Map<String, Any>>) -> Unit,
) : DeviceStorageStateCallback {
    override fun onResult(result: DeviceStorageCallbackBean) {
        Log.d("RingSDK.Android", "queryAudioStorageStatus: code=${result.code}")
        // Code 1 with non-null data is the only success case; any other code, for example 0, posts
        // a failure that carries that code.
        if (result.code != 1 || result.data == null) {
            adapter.mainHandler.post {
                completion(Result.failure(Exception("queryStorageStatus failed: code=${result.code}")))
            }
            return
        }
        val payload = mapOf<String, Any>(
            "type" to type,
            "fileCount" to (result.data?.dataNumber ?: 0),
            "totalSize" to (result.data?.dataTotalBytes ?: 0),
        )
        adapter.mainHandler.post { completion(Result.success(payload)) }
    }
}
