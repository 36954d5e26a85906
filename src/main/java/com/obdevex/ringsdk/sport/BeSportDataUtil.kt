/*
 * Assembles one sport record from a sequence of packets: a summary opens it, detail packets append
 * samples, and an end packet hands it to the registered callbacks. record and recordId are shared
 * across these calls, so packets must arrive in that order with the same id. Each method returns
 * the id to continue with, or 0 to stop.
 */
package com.obdevex.ringsdk.sport

import com.obdevex.aizo.ble.util.Ktx.runMain
import com.obdevex.aizo.ext.toIntBig
import com.obdevex.aizo.ext.toLongBig
import com.obdevex.aizo.util.AizoComUtil
import com.obdevex.ringsdk.Constant
import com.obdevex.ringsdk.be.getCurrentMac
import com.obdevex.ringsdk.bean.SportRecord
import com.obdevex.ringsdk.ext.cleanDay
import com.obdevex.ringsdk.ext.logBx

/**
 * 运动记录解析（9641 汇总、9642 明细、9643 结束），完整的记录交给 Constant.sportRecordCallback。
 * 多字节数值均为大端；返回记录id，大于0时继续下一步（请求明细/回应）。
 */
object BeSportDataUtil {

    /** 一条明细的字节数：时间(6) 心率(1) 步数(2) 卡路里(2, 0.1kcal) 距离(2, 0.1m) 配速(2) 速度(2, 0.1) 步频(2) */
    private const val DETAIL_SIZE = 19

    /** 正在接收的记录 */
    private var record: SportRecord? = null
    private var recordId = 0L

    /**
     * copyOfRange throws when the range overruns the array, so each caller checks the size first.
     */
    private fun ByteArray.int(from: Int, len: Int) = copyOfRange(from, from + len).toIntBig()

    /**
     * 9641：96 41 id(8) 类型(1) 开始时间(6) 时长(4, 秒) 步数(4) 距离(4, 0.1m) 卡路里(4, 0.1kcal)
     * 平均心率(1) 最大心率(1) 最小心率(1) 平均配速(2) 最大配速(2) 最小配速(2) 平均速度(2, 0.1) 平均步频(2)；
     * id 为0表示没有未同步的记录
     */
    suspend fun processSportTotalData(bytes: ByteArray): Long {
        // Packets too short to hold an id are ignored, and no state changes.
        if (bytes.size < 10) return 0
        val id = bytes.copyOfRange(2, 10).toLongBig()
        // 46 bytes is the full summary size. An id of 0 or a truncated summary delivers null to
        // the waiting callbacks.
        if (id == 0L || bytes.size < 46) {
            "没有运动记录".logBx("processSportTotalData")
            deliver(null)
            return 0
        }
        // Detail and end packets with any other id are ignored from here on.
        recordId = id
        record = SportRecord().apply {
            device = getCurrentMac()
            sportId = id
            sportType = bytes.int(10, 1)
            startTime = AizoComUtil.getTimeLong(bytes.copyOfRange(11, 17))
            date = startTime.cleanDay()
            duration = bytes.int(17, 4).toLong()
            steps = bytes.int(21, 4).toLong()
            distance = bytes.int(25, 4) / 10f
            calorie = bytes.int(29, 4) / 10f
            avgHr = bytes.int(33, 1)
            maxHr = bytes.int(34, 1)
            minHr = bytes.int(35, 1)
            avgPace = bytes.int(36, 2)
            maxPace = bytes.int(38, 2)
            minPace = bytes.int(40, 2)
            avgSpeed = bytes.int(42, 2) / 10f
            avgCadence = bytes.int(44, 2)
            sportDetails = mutableListOf()
        }
        return id
    }

    /**
     * 9642：96 42 id(8) 个数(1) + 个数×明细
     */
    suspend fun processSportDetailData(bytes: ByteArray): Long {
        if (bytes.size < 11) return 0
        val id = bytes.copyOfRange(2, 10).toLongBig()
        val details = record?.sportDetails
        if (id != recordId || details == null) return 0
        // The count is capped by the bytes present. For example, 49 bytes that announce 3 details
        // yield (49-11)/19 = 2.
        val count = minOf(bytes.int(10, 1), (bytes.size - 11) / DETAIL_SIZE)
        for (i in 0 until count) {
            val p = 11 + i * DETAIL_SIZE
            details.add(SportRecord.SportDetail().apply {
                time = AizoComUtil.getTimeLong(bytes.copyOfRange(p, p + 6))
                hr = bytes.int(p + 6, 1)
                step = bytes.int(p + 7, 2)
                calorie = bytes.int(p + 9, 2) / 10f
                dist = bytes.int(p + 11, 2) / 10f
                pace = bytes.int(p + 13, 2)
                speed = bytes.int(p + 15, 2) / 10f
                cadence = bytes.int(p + 17, 2)
            })
        }
        return id
    }

    /**
     * 9643：96 43 id(8) 明细总数(2)；把记录交给回调
     */
    suspend fun receiveSportDataEnd(bytes: ByteArray): Long {
        if (bytes.size < 10) return 0
        val id = bytes.copyOfRange(2, 10).toLongBig()
        val r = record
        if (id != recordId || r == null) return 0
        // Clearing the record first makes later packets with the same id return 0.
        record = null
        "运动记录接收完成，明细数=${r.sportDetails?.size}".logBx("receiveSportDataEnd")
        deliver(r)
        return id
    }

    /** 在主线程交给已登记的回调，回调只使用一次 */
    private suspend fun deliver(r: SportRecord?) {
        // Awaiting makes the caller return only after the callbacks have run on the main thread.
        runMain {
            // Taking a snapshot before clearing means each registered callback receives at most
            // one delivery.
            val callbacks = Constant.sportRecordCallback.toList()
            Constant.sportRecordCallback.clear()
            callbacks.forEach { it.onSportRecord(r) }
        }.await()
    }
}
