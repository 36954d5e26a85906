package com.obdevex.ringsdk

import com.obdevex.aizo.util.AizoComUtil
import com.obdevex.aizo.util.ByteUtil
import com.obdevex.ringsdk.be.BtHelper
import com.obdevex.ringsdk.be.DeviceManager
import com.obdevex.ringsdk.be.core.BeRawDataUtil
import com.obdevex.ringsdk.ext.logBx
import com.obdevex.ringsdk.util.TimeUtil

/**
 * Starts the daily health data sync for the given time. The device config picks the protocol: a
 * BeRawDataUtil start packet when dailyHealthDataRelese is 3, and otherwise a hex command that
 * puts two header bytes before the time bytes.
 */
internal fun syncDailyHealthData(timeDate: Long) {
    // A null deviceConfig makes this comparison false, so devices without a loaded config take the
    // hex-command path.
    if (DeviceManager.deviceConfig?.dailyHealthDataRelese == 3) {
        logBx(TimeUtil.getTimeStr2(timeDate), "开始同步v3日常健康数据（CC21 0x01）")
        val rawDataUtil = BeRawDataUtil
        rawDataUtil.sendStartPkt(
            1,
            timeDate,
            0L,
            20,
            rawDataUtil.getDefaultPktStartNum(),
        );
    } else {
        logBx(TimeUtil.getTimeStr2(timeDate), "开始同步v2日常健康数据（CC61）")
        //同步日常健康记录
        BtHelper.requestHex(
            ByteUtil.concatAll(byteArrayOf(0xCC.toByte(), 0x61), AizoComUtil.getTimeByte(timeDate))
        )
    }
}
