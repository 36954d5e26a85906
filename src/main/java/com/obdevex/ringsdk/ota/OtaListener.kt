package com.obdevex.ringsdk.ota

/** onError: 4 empty file, 5 send failure. */
interface OtaListener {
    fun onError(code: Int)
    fun otaSuccess()
    fun onProgress(percent: Int)
}
