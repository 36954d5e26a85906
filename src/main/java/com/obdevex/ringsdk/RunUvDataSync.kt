/*
 * Requests UV data for the day of dateLong by sending a start packet inside runIo, suspending
 * until the send completes.
 */
package com.obdevex.ringsdk

import com.obdevex.ringsdk.be.core.BeRawDataUtil
import com.obdevex.ringsdk.ext.cleanDay
import com.obdevex.aizo.ble.util.Ktx.runIo

suspend fun runUvDataSync(dateLong: Long) {
    runIo {
        // Start and end both use the same cleanDay value, so the request covers one day.
        BeRawDataUtil.sendStartPkt(8, dateLong.cleanDay(), dateLong.cleanDay(),5,
            BeRawDataUtil.getDefaultPktStartNum())
    }.await()
}
