package com.obdevex.ringsdk

import com.obdevex.ringsdk.be.core.BeRawDataUtil
import com.obdevex.ringsdk.ext.cleanDay

/**
 * Sends a raw-data start packet through BeRawDataUtil, with the date trimmed by cleanDay and
 * lastMeasureId passed through.
 */
internal suspend fun emotionRawDataSend(
    date: Long,
    lastMeasureId: Long,
) {
    val rawDataUtil = BeRawDataUtil
    rawDataUtil.sendStartPkt(
        6,
        date.cleanDay(),
        lastMeasureId,
        5,
        rawDataUtil.getDefaultPktStartNum()
    )
}
