/*
 * Holds a process-wide OTA debug-log flag that only init changes.
 */
package com.obdevex.ringsdk.ota.realtel_model

object RtaManager {

    /**
     * 是否输出 OTA 调试日志
     */
    var debugging = false
        private set

    fun init(debugging: Boolean) {
        this.debugging = debugging
    }
}
