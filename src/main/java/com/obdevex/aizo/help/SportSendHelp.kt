package com.obdevex.aizo.help

import com.obdevex.aizo.ble.ext.alogI
import com.obdevex.aizo.commend.AizoBtCommend
import com.obdevex.aizo.ext.split
import com.obdevex.aizo.ext.toHex
import com.obdevex.aizo.ext.toIntBig
import com.obdevex.aizo.sdk.bean.SportDetail
import com.obdevex.aizo.sdk.bean.SportTotal
import com.obdevex.aizo.util.AizoComUtil
import java.util.Collections

/**
 * 运动数据: like the sleep data in BeSendData, a workout arrives in several packets and is buffered
 * here until its closing packet.
 * - 7676 运动信息: [76 76][运动类型(1)][开始时间(6)][结束时间(6)], opens a new workout;
 * - 9696 运动状态: [96 96] then 9-byte records [时间(6)][心率(1)][步数(2)];
 * - 9697 运动目标: closes the workout, which is then handed to the sport data callback.
 */
internal class SportSendHelp(val aizoBtCommend: AizoBtCommend) {

    private var sportTotal: SportTotal? = null
    private val detailList = Collections.synchronizedList(mutableListOf<SportDetail>())

    fun handleSportInfo(payload: ByteArray) {
        val dataSplit = payload.split(intArrayOf(2, 1, 6, 6))
        if (dataSplit.size < 4) return
        close()
        sportTotal = SportTotal(
            mac = aizoBtCommend.mac,
            sportType = dataSplit[1].toIntBig(),
            startTimeMillis = AizoComUtil.getTimeLong(dataSplit[2]),
            endTimeMillis = AizoComUtil.getTimeLong(dataSplit[3])
        )
        alogI("sportTotal=$sportTotal")
    }

    fun handleSportState(payload: ByteArray) {
        val dataSplit = payload.split(intArrayOf(2, payload.size - 2))
        if (dataSplit.size < 2) return
        // Records that are all 0xFF or all zero are skipped, as the sleep details are.
        dataSplit[1].split(9).filter { it.size == 9 }.forEach {
            val str = it.toHex(false)
            if (str != "FF".repeat(9) && str != "00".repeat(9)) {
                val record = it.split(intArrayOf(6, 1, 2))
                detailList.add(
                    SportDetail(
                        timeMillis = AizoComUtil.getTimeLong(record[0]),
                        heartRate = record[1].toIntBig(),
                        step = record[2].toIntBig()
                    )
                )
            }
        }
    }

    /**
     * A workout is sent only when its summary came first and it holds at least one record;
     * otherwise it is dropped. Either way the buffer starts over.
     */
    fun handleSportTarget(payload: ByteArray) {
        val total = sportTotal
        val details = detailList.toList()
        close()
        if (total == null || details.isEmpty()) {
            alogI("运动数据不完整，丢弃")
            return
        }
        aizoBtCommend.sendSportData(total, details)
    }

    fun close() {
        sportTotal = null
        detailList.clear()
    }
}
