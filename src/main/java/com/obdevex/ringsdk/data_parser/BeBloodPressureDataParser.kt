/*
 * Turns one blood-pressure packet into a BloodPressure record tagged with the current device
 * address. It returns null when the packet is missing, is shorter than 8 bytes, has an all-zero
 * timestamp, or has a time that TimeUtil.checkDataTime rejects.
 */
package com.obdevex.ringsdk.data_parser

import com.obdevex.aizo.ext.split
import com.obdevex.aizo.ext.toIntBig
import com.obdevex.aizo.util.AizoComUtil
import com.obdevex.ringsdk.be.currentMac
import com.obdevex.ringsdk.be.core.BeDataReceive
import com.obdevex.ringsdk.bean.data.BloodPressure
import com.obdevex.ringsdk.ext.logBx
import com.obdevex.ringsdk.util.TimeUtil

object BeBloodPressureDataParser {
    fun parseBloodPressureData(data: ByteArray?): BloodPressure? {
        logBx("解析血压测量数据.", "parseBloodPressureData")
        val packet = data ?: return null
        if (packet.size < 8) return null
        // The first 6 bytes hold the measurement time, then one byte each for systolic and
        // diastolic; bytes past the eighth are not read.
        val splitData = packet.split(6, 1, 1)
        if (splitData.size < 3) return null
        // An all-zero time marks an empty slot, so the packet yields null before the time check
        // runs.
        if (BeDataReceive.isAllZero(splitData[0])) {
            return null
        }
        if (!TimeUtil.checkDataTime(splitData[0])) {
            logBx("测量时间无效，丢弃不处理.")
            return null
        }
        val time = AizoComUtil.getTimeLong(splitData[0])
        val systolic = splitData[1].toIntBig()
        val diastolic = splitData[2].toIntBig()

        val bp = BloodPressure()
        bp.address = currentMac
        bp.measureTime = time
        bp.systolic = systolic.toFloat()
        bp.diastolic = diastolic.toFloat()
        logBx("BloodPressure数据: measuretime=${TimeUtil.getTimeStr2(bp.measureTime)}, systolic=${bp.systolic}, diastolic=${bp.diastolic}")
        return bp
    }
}
