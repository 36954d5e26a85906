/*
 * OTA reporting per file: an error code, progress as a Float, per-file success, and a final
 * allSuccess.
 */
package com.obdevex.aizo.sdk.listener

import com.obdevex.aizo.sdk.bean.OtaFileBean

interface OtaListener {
    fun error(otaFileBean: OtaFileBean, errorCode: Int)

    fun otaProgress(otaFileBean: OtaFileBean, progress: Float)

    fun success(otaFileBean: OtaFileBean)

    fun allSuccess()
}
