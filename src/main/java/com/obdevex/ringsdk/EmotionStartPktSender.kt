/*
 * Sends a raw-data start packet for emotion data on an IO task, built from the date passed through
 * cleanDay and the last measure id, then suspends until it completes.
 */
package com.obdevex.ringsdk

import com.obdevex.ringsdk.be.core.BeRawDataUtil
import com.obdevex.ringsdk.ext.cleanDay
import com.obdevex.aizo.ble.util.Ktx.runIo

internal suspend fun sendEmotionStartPkt(date: Long, lastMeasureId: Long) {
    val callback = runIo {
        BeRawDataUtil.sendStartPkt(
            6,
            cleanDay(date),
            lastMeasureId,
            5,
            BeRawDataUtil.getDefaultPktStartNum()
        )
    }
    callback.await()
}
