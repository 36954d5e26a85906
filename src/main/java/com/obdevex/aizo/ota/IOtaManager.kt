/*
 * Contract of an OTA updater: a listener for results, a start from a file, and release.
 */
package com.obdevex.aizo.ota

import com.obdevex.aizo.sdk.bean.OtaFileBean
import com.obdevex.aizo.sdk.listener.OtaListener

interface IOtaManager {
    fun release()

    fun setOtaCallBack(otaListener: OtaListener?)

    fun startOta(otaFileBean: OtaFileBean)
}
