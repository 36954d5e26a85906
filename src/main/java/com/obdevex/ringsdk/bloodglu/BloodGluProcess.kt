/*
 * Appends each complete 50-sample block of the shared PPG samples to ppgDataList, stamped one
 * second apart from startTime.
 */
package com.obdevex.ringsdk.bloodglu

import com.obdevex.ringsdk.bean.PPGdata
import com.obdevex.ringsdk.util.TimeUtil

internal fun bloodGluProcess(startTime: Long, ppgDataList: MutableList<PPGdata>) {

    BleBloodGluDataUtil.ppg.chunked(50).forEachIndexed { index, list ->
        if (list.size == 50) {
            val ppg = PPGdata(list, TimeUtil.getTimeStr21(startTime + index * 1000))
            ppgDataList.add(ppg)
        } else return
    }
}
