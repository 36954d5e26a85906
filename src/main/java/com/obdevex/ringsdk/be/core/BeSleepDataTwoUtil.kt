/*
 * Collects ring sleep data from byte packets into three in-memory maps keyed by sleep date, the
 * night's starting date from TimeUtil.getSleepDate: night summaries, raw stage points and nap
 * summaries. Detail packets add stage points through parseSleepRaw. Nap packets go through
 * parseNapRecords and mergeNap. A finish packet builds the night summary from the sorted points,
 * and correctSleepData then trims the points and totals the stage minutes. getSleepRecords turns
 * one date's night and naps into SleepRecord objects and removes that date's night data and naps,
 * so detail and finish packets for a date must arrive before it is called.
 */
package com.obdevex.ringsdk.be.core

import com.obdevex.aizo.ext.binaryToBytes
import com.obdevex.aizo.ext.split
import com.obdevex.aizo.ext.toIntBig
import com.obdevex.aizo.util.AizoComUtil
import com.obdevex.ringsdk.Constant
import com.obdevex.ringsdk.be.getCurrentMac
import com.obdevex.ringsdk.bean.SleepRaw
import com.obdevex.ringsdk.bean.SleepRecord
import com.obdevex.ringsdk.bean.SleepStage
import com.obdevex.ringsdk.bean.SleepSummary
import com.obdevex.ringsdk.ext.bytesToBinary
import com.obdevex.ringsdk.ext.logIx
import com.obdevex.ringsdk.ext.toDataString
import com.obdevex.ringsdk.util.TimeUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.brinobex.product.ext.toRoundingInt
import kotlinx.coroutines.delay
import java.lang.reflect.Type
import java.util.Calendar
import java.util.Collections

object BeSleepDataTwoUtil {

    /**
     * One night summary per sleep date; a finish packet replaces any earlier entry for its date.
     */
    private val sleepTotalMap by lazy { Collections.synchronizedMap(hashMapOf<Long, SleepSummary>()) }//key为sleepDate=夜间起始日期
    /**
     * Raw stage points per sleep date, appended by parseSleepDetailPacket and later sorted and
     * trimmed in place by correctSleepData.
     */
    private val sleepDetailMap by lazy { Collections.synchronizedMap(hashMapOf<Long, MutableList<SleepRaw>>()) }
    /**
     * Nap summaries per sleep date, kept to one entry per start time by mergeNap.
     */
    private val sleepNapMap by lazy { Collections.synchronizedMap(hashMapOf<Long, MutableList<SleepSummary>>()) }


    //region 小睡
    /**
     * 解析小睡数据
     */
    fun parseNapPacket(bytes: ByteArray): Int {
        // A packet shorter than 27 bytes is treated as carrying no nap data.
        val payloadLen = 27
        if (bytes.size < payloadLen) {
            return 0
        }
        // The fixed widths add up to 26 header bytes, so piece 10 is everything after them; a
        // 27-byte packet leaves a 1-byte nap block.
        val resultSleepNap = bytes.split(2, 1, 2, 2, 2, 1, 2, 2, 6, 6, bytes.size - 26)
        if (resultSleepNap.size < 11) return 0
        val recordCount = parseNapRecords(resultSleepNap[10], 0)
        // Returns 1 even when no nap in the block was valid; 0 only when the nap block itself is
        // malformed.
        return if (recordCount < 0) 0 else 1
    }

    private fun parseNapRecords(bytes: ByteArray, type: Int): Int {
        "处理零星小睡数据".logIx()
        // The first byte is the record count and the remaining bytes hold the 14-byte records.
        val result = bytes.split(1, bytes.size - 1)
        if (result.size < 2) return -1
        // A count byte that BeDataReceive.isAllBytesEqualTo accepts marks the whole block as
        // invalid.
        if (BeDataReceive.isAllBytesEqualTo(result[0])) return -1

        var records = result[0].toIntBig()
        "零星小睡数据个数=$records".logIx()

        if (records == 0) return 0
        var validNum = 0     //有效数据的个数

        // The block must hold count times 14 bytes, so a count of 3 needs at least 42 bytes; any
        // bytes past the last record are ignored.
        if (result[1].size / 14 < records) return -1
        for (i in 0 until records) {
            var item = ByteArray(14)
            System.arraycopy(result[1], i * 14, item, 0, 14)

            // Each record is a 6-byte start time, a 6-byte end time and 2 bytes that are not read.
            val itemResult = item.split(6, 6, 2)
            if (itemResult.size < 3) continue
            if (BeDataReceive.isAllZero(itemResult[0]) || BeDataReceive.isAllZero(itemResult[1])) continue

            if (!TimeUtil.checkDataTime(itemResult[0]) || !TimeUtil.checkDataTime(itemResult[1])) {
                "零星小睡开始时间或结束时间无效，则丢弃不处理.".logIx()
                continue
            }
            val sleepIdStart = AizoComUtil.getTimeLong(itemResult[0])
            val sleepIdEnd = AizoComUtil.getTimeLong(itemResult[1])
            // Converts to whole minutes by truncation, so 90,000 ms gives 1.5 and then 1. A nap
            // under one minute, or one that ends before it starts, gives 0 or less and is dropped
            // below.
            var totalDuration = ((sleepIdEnd - sleepIdStart).toFloat() / 60000f).toLong()
            if(totalDuration>0) {
                // A nap is filed under the sleep date of its start time.
                var sleepDate = TimeUtil.getSleepDate(sleepIdStart)
                var sleepTotal = SleepSummary()
                sleepTotal.apply {
                    this.device = getCurrentMac()
                    this.measureType = type
                    this.sleepId = sleepIdStart
                    this.startTime = sleepIdStart
                    this.endTime = sleepIdEnd
                    this.totalDuration = totalDuration.toInt()
                    this.date = sleepDate
                    sleepType = Constant.SLEEP_NAP
                }
                "零星小睡数据, Date=$sleepDate, ID=$sleepIdStart, starttime=${TimeUtil.getTimeStr2(sleepTotal.startTime)}, endtime=${TimeUtil.getTimeStr2(sleepTotal.endTime)}, duration=${sleepTotal.totalDuration}".logIx()
                var sleepNaps = sleepNapMap.getOrPut(sleepDate) {
                    mutableListOf()
                }
                // A nap whose start time is already stored replaces the stored values. validNum
                // still counts it, so it is the number of accepted records, not of new entries.
                mergeNap(sleepNaps, sleepTotal)
                validNum++
            }
        }
        return validNum
    }

    /**
     *  清除指定日期的小睡数据
     */
    fun clearSleepNaps(sleepDate: Long) {
        sleepNapMap.remove(sleepDate)
    }


    /**
     * 解析睡眠详细数据
     */
    fun parseSleepDetailPacket(bytes: ByteArray): Int {
        /**
         * 头部，2
         * 睡眠开始时间，4
         * 重复结构，每条8字节
         */
        val resultSleepDetailJ = bytes.split(2, 4, bytes.size - 6)
        if (resultSleepDetailJ.size < 3) return 0
        if (BeDataReceive.isAllZero(resultSleepDetailJ[1])) return 0
        // The 4-byte start timestamp becomes the sleepId for every point in this packet, and the
        // night date is derived from it.
        val sleepId = BeDataReceive.parseTimestamp(resultSleepDetailJ[1])
        val sleepDate = TimeUtil.getSleepDate(sleepId)
        if (!TimeUtil.checkDataTime(sleepId)) {
            "睡眠开始时间（即睡眠Id）无效，接收失败.".logIx()
            return 0
        }

        // Trailing bytes that do not fill a whole 8-byte point are ignored; 20 bytes gives 2
        // points and drops 4.
        val iterations = resultSleepDetailJ[2].size / 8
        "睡眠详细id:$sleepId, 睡眠详细数据个数=$iterations".logIx()
        // A packet with a valid start time but no points still counts as received.
        if (iterations <= 0) return 1

        // The date's list is created here even if every point below is later skipped.
        var sleepDetailsTemp = sleepDetailMap.getOrPut(sleepDate) { mutableListOf() }

        for (i in 0 until iterations) {
            val item = ByteArray(8)
            System.arraycopy(
                resultSleepDetailJ[2],
                i * 8,
                item,
                0,
                8
            )
            // All-zero slots are padding and are skipped.
            if (BeDataReceive.isAllZero(item)) continue
            val sleepDetail = parseSleepRaw(item)
            if (sleepDetail == null || !TimeUtil.checkDataTime(sleepDetail.time)) continue
            //--------------------------start----------------------------
            //删除相同时间点的睡眠数据，即重复的数据
            var index = 0
            // Removing every stored point with the same timestamp before adding keeps at most one
            // point per time, and the most recent packet wins.
            while (index < sleepDetailsTemp.size) {
                if (sleepDetailsTemp[index].time == sleepDetail.time) {
                    sleepDetailsTemp.removeAt(index)
                } else {
                    ++index
                }
            }
            //---------------------------end-----------------------------
            sleepDetail.apply {
                this.sleepId = sleepId  //睡眠开始时间，即SleepId
                date = sleepDate  //夜间起始日期
            }
            sleepDetailsTemp.add(sleepDetail)
            "睡眠详细数据, ID=$sleepId, sleepDate=$sleepDate, time=${TimeUtil.getTimeStr2(sleepDetail.time)}, timeInMillis=${sleepDetail.time}, mode=${sleepDetail.mode}, flag=${sleepDetail.flag}".logIx()
        }
        return 1
    }

    /**
     * 解析睡眠完成，计算并保存睡眠综合数据
     */
    suspend fun parseSleepDetailFinishPkt(bytes: ByteArray): Long {
        // Suspends the coroutine for one second before reading the detail map, so points stored
        // during that second are included in the summary.
        delay(1000)
        if (bytes.size < 8) return 0
        // Only the sleep date is taken from the 6-byte time after the 2-byte header; the exact
        // start time is rebuilt from the points.
        val sleepId = bytes.split(2, 6)
        if (sleepId.size < 2) return 0
        if (BeDataReceive.isAllZero(sleepId[1])) return 0
        val sleepDate = TimeUtil.getSleepDate(AizoComUtil.getTimeLong(sleepId[1]))
        if (!TimeUtil.checkDataTime(sleepDate)) {
            "睡眠开始时间（即睡眠Id）无效，接收失败.".logIx()
            return 0
        }
        //--------------------------start----------------------------
        //计算并保存夜间睡眠综合数据
        val sleepDetails = sleepDetailMap[sleepDate]
        // With no points for the date, no summary is stored, but the date is still returned.
        sleepDetails?.takeIf { it.isNotEmpty() }?.let {
            if (it.size > 1) {
                // Sorting by ascending time makes the first and last points the night's start and
                // end.
                it.sortWith(SleepRawTimeComparator())
            }
            val sleepIdStart = it.first().time
            val sleepIdEnd = it.last().time
            var sleepTotal = SleepSummary()
            sleepTotal.apply {
                this.device = getCurrentMac()
                this.sleepId = sleepIdStart
                this.startTime = sleepIdStart
                this.endTime = sleepIdEnd
                this.deepDuration = 0
                this.lightDuration = 0
                this.awakeDuration = 0
                this.remDuration = 0
                this.awakeTimes = 0
                // Stage durations start at zero and the total is provisional; correctSleepData
                // recomputes all of them from the points.
                this.totalDuration = ((sleepIdEnd - sleepIdStart).toFloat() / 60000f).toRoundingInt()
                this.date = sleepDate
                this.measureType = 0
                this.sleepType = Constant.SLEEP_NIGHT
            }

            // Stored before the correction step because correctSleepData reads the summary back
            // from the map and changes that same object.
            sleepTotalMap[sleepDate] = sleepTotal //这个覆盖原有

            correctSleepData(sleepDate)
        }
        //---------------------------end-----------------------------
        return sleepDate
    }

    /**
     * 解析夜间睡眠日期
     */
    fun parseSleepDate(bytes: ByteArray): Long {
        // Uses the same layout and checks as parseSleepDetailFinishPkt but leaves the maps
        // untouched; it returns 0 for any malformed or invalid input.
        if (bytes.size < 8) return 0
        val sleepId = bytes.split(2, 6)
        if (sleepId.size < 2) return 0
        if (BeDataReceive.isAllZero(sleepId[1])) return 0
        val sleepDate = TimeUtil.getSleepDate(AizoComUtil.getTimeLong(sleepId[1]))
        if (!TimeUtil.checkDataTime(sleepDate)) {
            "日期或睡眠开始时间（即睡眠Id）无效，睡眠数据接收失败.".logIx()
            return 0
        }
        return sleepDate
    }

    /**
     * 返回全天睡眠数据，批量返回
     */
    fun getSleepRecords(sleepDate: Long): MutableList<SleepRecord> {
        "返回全天睡眠数据：Date=${TimeUtil.getTimeStr2(sleepDate)}".logIx()
        val records = mutableListOf<SleepRecord>()

        // 夜间睡眠数据
        val sleepTotal = sleepTotalMap[sleepDate]
        val sleepDetails = sleepDetailMap[sleepDate]
        val sleepNaps = sleepNapMap[sleepDate]
        // A night record needs both a summary and at least one point, which means a finish packet
        // must already have been handled for this date.
        if (sleepTotal != null && sleepDetails != null && sleepDetails.isNotEmpty()) {
            val sleepRecord = SleepRecord()
            sleepRecord.apply {
                this.sleepId = sleepTotal.sleepId
                this.sleepType = Constant.SLEEP_NIGHT
                this.measureType = sleepTotal.measureType
                this.date = sleepTotal.date
                this.device = sleepTotal.device
                this.startTime = sleepTotal.startTime
                this.endTime = sleepTotal.endTime
                this.totalDuration = sleepTotal.totalDuration
                this.deepDuration = sleepTotal.deepDuration
                this.lightDuration = sleepTotal.lightDuration
                this.remDuration = sleepTotal.remDuration
                this.awakeDuration = sleepTotal.awakeDuration
                this.awakeTimes = sleepTotal.awakeTimes
                // Each raw point becomes a SleepStage with only its time and mode; the flag and
                // sleepId are not carried over.
                for (detailItem in sleepDetails) {
                    val sleepStage = SleepStage().apply {
                        this.time = detailItem.time
                        this.mode = detailItem.mode
                    }
                    this.sleepDetails.add(sleepStage)
                }
            }
            records.add(sleepRecord)
        } else {
            (sleepTotal == null).logIx("sleepTotal.isNull()")
            sleepDetails?.isEmpty().logIx("sleepDetails.isEmpty()")
            clearSleepData(sleepDate)
        }
        // The night data for the date is removed whether or not a record was built, so a second
        // call for the same date returns no night record.
        clearSleepData(sleepDate)

        // 小睡数据
        if (sleepNaps != null && sleepNaps.isNotEmpty()) {
            for (sleepNapItem in sleepNaps) {
                val sleepRecord = SleepRecord().apply {
                    this.date = sleepNapItem.date
                    this.device = sleepNapItem.device
                    this.measureType = sleepNapItem.measureType
                    this.sleepId = sleepNapItem.sleepId
                    this.startTime = sleepNapItem.startTime
                    this.endTime = sleepNapItem.endTime
                    this.totalDuration = sleepNapItem.totalDuration
                    // Nap records are always given the nap type and zero stage values, whatever
                    // the stored summary holds.
                    this.sleepType = Constant.SLEEP_NAP
                    this.deepDuration = 0
                    this.lightDuration = 0
                    this.remDuration = 0
                    this.awakeDuration = 0
                    this.awakeTimes = 0
                }
                records.add(sleepRecord)
            }
        } else {
            sleepNaps?.isEmpty().logIx("sleepNaps.isEmpty()")
            clearSleepNaps(sleepDate)
        }
        clearSleepNaps(sleepDate)

        // The TypeToken is used only to serialize the records for the log line.
        val type: Type = object : TypeToken<List<SleepRecord>>() {}.type
        "返回全天睡眠数据记录数：${records.size}, 睡眠数据：${Gson().toJson(records, type)}".logIx()
        return records
    }

    /**
     * Removes the night summary and points for the date but leaves its naps in place.
     */
    fun clearSleepData(sleepDate: Long) {
        sleepTotalMap.remove(sleepDate)
        sleepDetailMap.remove(sleepDate)
    }

    /**
     * Recomputes the stored night summary from its points in place. Both objects are the ones held
     * in the maps, so the changes show up in later reads without being stored again.
     */
    fun correctSleepData(sleepDate: Long) {
        val sleepTotal = sleepTotalMap[sleepDate]
        val sleepDetails = sleepDetailMap[sleepDate]
        if (sleepTotal == null || sleepDetails == null || sleepDetails.isEmpty()) return
        "********** 夜间睡眠数据矫正 **********".logIx()

        var sleepId = sleepTotal.sleepId
        var totalDuration = sleepTotal.totalDuration
        var deepDuration = sleepTotal.deepDuration
        var lightDuration = sleepTotal.lightDuration
        var remDuration = sleepTotal.remDuration
        var awakeDuration = sleepTotal.awakeDuration
        var awakeTimes = sleepTotal.awakeTimes
        val startTime = sleepTotal.startTime
        val endTime = sleepTotal.endTime

        "收到的睡眠综合数据, id:$sleepId, 总时长：$totalDuration, 深睡：$deepDuration, 浅睡：$lightDuration, 眼动：$remDuration, 清醒：$awakeDuration, 清醒次数：$awakeTimes, 开始时间戳：$startTime, 结束时间戳：$endTime, 开始时间：${TimeUtil.getTimeStr2(startTime)}, 结束时间：${TimeUtil.getTimeStr2(endTime)}, sleepDate:${sleepTotal.date}".logIx()
        "收到的睡眠详情数据，个数=${sleepDetails.size}".logIx()
        sleepDetails.forEach {
            "date=${TimeUtil.getTimeStr5(it.date)}, time=${TimeUtil.getTimeStr2(it.time)}, timeInMillis=${it.time}, mode=${it.mode}".logIx()
        }

        //--------------------------start----------------------------
        // Step 1: 按时间排序，删除第一个关机数据之后的数据
        if (sleepDetails.size > 1) {
            sleepDetails.sortWith(SleepRawTimeComparator())
        }
        // Start and end are reset from the points, replacing whatever the summary held.
        sleepTotal.startTime = sleepDetails.first().time// 取第一条数据的时间
        sleepTotal.endTime = sleepDetails.last().time // 取最后一条数据的时间

        var isPowerOffFound = false //找到的第一个关机
        var idx = 0
        // Keeps every point up to and including the first POWEROFF point and deletes all later
        // ones, and that point's time becomes the end. For example, LIGHT at 23:00, POWEROFF at
        // 01:00 and DEEP at 02:00 leave two points ending at 01:00.
        while (idx < sleepDetails.size) {
            if (isPowerOffFound) {
                sleepDetails.removeAt(idx)
            } else {
                if (sleepDetails[idx].mode == Constant.POWEROFF) {
                    sleepTotal.endTime = sleepDetails[idx].time //找到的第一个关机数据的时间
                    isPowerOffFound = true
                }
                idx++
            }
        }

        "Step 1 后的睡眠综合数据, id:${sleepTotal.sleepId}, 开始时间戳：${sleepTotal.startTime}, 结束时间戳：${sleepTotal.endTime}, 开始时间：${TimeUtil.getTimeStr2(sleepTotal.startTime)}, 结束时间：${TimeUtil.getTimeStr2(sleepTotal.endTime)}, sleepDate:${sleepTotal.date}".logIx()
        "Step 1 后的睡眠详情数据，个数=${sleepDetails.size}".logIx()
        sleepDetails.forEach {
            "date=${TimeUtil.getTimeStr5(it.date)}, time=${TimeUtil.getTimeStr2(it.time)}, timeInMillis=${it.time}, mode=${it.mode}".logIx()
        }

        //---------------------------end-----------------------------

        //--------------------------start----------------------------
        // Step 2: 统计各睡眠阶段的时长及清醒次数
        if (sleepDetails.size > 1) {
            sleepDetails.sortWith(SleepRawTimeComparator())
        }
        val time0 = sleepTotal.startTime
        var time1 = sleepTotal.startTime
        var awakeCount = 0 // 清醒次数
        var remMillis = 0L // 眼动时长
        var lightMillis = 0L // 浅睡时长
        var deepMillis = 0L // 深睡时长
        var awakeMillis = 0L // 清醒时长

        // Each point's stage lasts until the next point's time, and the last point's stage lasts
        // until endTime. For example, LIGHT at 23:00, DEEP at 23:30 and AWAKE at 00:10 with the
        // end at 00:40 give 30 minutes light, 40 deep, 30 awake and one awakening. Modes outside
        // the four stages, such as a trailing POWEROFF point, add to no total.
        for (idx in 0 until sleepDetails.size) {
            var timeNext = if (idx == sleepDetails.size - 1) {
                sleepTotal.endTime
            } else {
                sleepDetails[idx + 1].time
            }

            if (sleepDetails[idx].mode == Constant.DEEP) {
                deepMillis += timeNext - sleepDetails[idx].time
                time1 = sleepDetails[idx].time
            } else if (sleepDetails[idx].mode == Constant.LIGHT) {
                lightMillis += timeNext - sleepDetails[idx].time
                time1 = sleepDetails[idx].time
            } else if (sleepDetails[idx].mode == Constant.EYE) {
                remMillis += timeNext - sleepDetails[idx].time
                time1 = sleepDetails[idx].time
            } else if (sleepDetails[idx].mode == Constant.AWAKE) {
                awakeMillis += timeNext - sleepDetails[idx].time
                // An awake span of zero length is not counted, and consecutive AWAKE points each
                // count as a separate awakening.
                if (sleepDetails[idx].time != timeNext) {
                    awakeCount++
                }
            }
        }
        //---------------------------end-----------------------------

        sleepTotal.awakeTimes = awakeCount // 清醒次数
        // Each stage is rounded to whole minutes separately, so the stage minutes may not add up
        // exactly to totalDuration.
        sleepTotal.deepDuration = (deepMillis / 60000f).toRoundingInt() // 深睡时长
        sleepTotal.lightDuration = (lightMillis / 60000f).toRoundingInt() // 浅睡时长
        sleepTotal.remDuration = (remMillis / 60000f).toRoundingInt() // 眼动时长
        sleepTotal.awakeDuration = (awakeMillis / 60000f).toRoundingInt() // 清醒时长
        // The total is measured from the first point to the trimmed end, awake time included.
        sleepTotal.totalDuration = ((sleepTotal.endTime - sleepTotal.startTime).toFloat() / 60000f).toRoundingInt() // 总时长
        "矫正后的睡眠综合数据, 日期:$sleepDate，开始时间：${sleepTotal.startTime.toDataString("yyyy/MM/dd HH:mm:ss")}, 结束时间：${sleepTotal.endTime.toDataString("yyyy/MM/dd HH:mm:ss")}, 总时长：${sleepTotal.totalDuration}, 深睡：${sleepTotal.deepDuration}, 浅睡：${sleepTotal.lightDuration}, 眼动：${sleepTotal.remDuration}, 清醒：${sleepTotal.awakeDuration}, 清醒次数：${sleepTotal.awakeTimes}".logIx()

        "矫正后的睡眠详情数据，个数=${sleepDetails.size}".logIx()
        sleepDetails.forEach {
            "date=${TimeUtil.getTimeStr5(it.date)}, time=${TimeUtil.getTimeStr2(it.time)}, timeInMillis=${it.time}, mode=${it.mode}".logIx()
        }
    }

    /**
     * 解析睡眠原始数据[日期-4Byte, 分钟/标志/睡眠模式-4Byte]
     */
    private fun parseSleepRaw(bytes: ByteArray?): SleepRaw? {
        /**
         * 前4字节的二进制：第1-6位为年（+2000），第7-10位为月，第11-15位为日
         * 后4字节的二进制：第0-15位为当天的分钟数，第27位为标志，第28-31位为睡眠模式
         */
        if (bytes == null || bytes.size < 8) return null
        val result = bytes.split(4, 4)
        if (result.size < 2) return null
        try {
            // The bit strings are indexed from 0 at the most significant bit of the first byte, as
            // laid out in the comment above.
            val binaryL = result[0].bytesToBinary()
            val binaryH = result[1].bytesToBinary()
            val sleepTime = Calendar.getInstance()
            //解析高4Byte数据
            val resultYear = binaryL.substring(1, 7).binaryToBytes().toIntBig() + 2000
            sleepTime.set(Calendar.YEAR, resultYear)
            // The month bits are 1-based while Calendar months are 0-based; a month value of 0 is
            // clamped to January.
            val resultMonth = binaryL.substring(7, 11).binaryToBytes().toIntBig() - 1
            sleepTime.set(Calendar.MONTH, if (resultMonth < 0) 0 else resultMonth)
            val resultDate = binaryL.substring(11, 16).binaryToBytes().toIntBig()
            sleepTime.set(Calendar.DATE, resultDate)
            // Clearing the time fields sets the calendar to local midnight of the decoded day, in
            // the default time zone.
            sleepTime.set(Calendar.HOUR_OF_DAY, 0)
            sleepTime.set(Calendar.MINUTE, 0)
            sleepTime.set(Calendar.SECOND, 0)
            sleepTime.set(Calendar.MILLISECOND, 0)
            //双字低4Byte数据
            val resultMinute = binaryH.substring(0, 16).binaryToBytes().toIntBig()
            // The 16-bit minute count is added rather than set, so values past one day roll
            // forward: 1500 gives 01:00 on the next day.
            sleepTime.add(Calendar.MINUTE, resultMinute)

            val sleepRaw = SleepRaw()
            sleepRaw.time = sleepTime.timeInMillis
            // The mode comes from the last four bits and the flag from the bit just before them.
            val resultMode = binaryH.substring(28, 32).binaryToBytes()
            sleepRaw.mode = resultMode.toIntBig()
            val resultFlag = binaryH.substring(27, 28).binaryToBytes()
            sleepRaw.flag = resultFlag.toIntBig()
            return sleepRaw
        } catch (e: Throwable) {
            // Any parsing failure is logged and turned into a null point instead of being thrown.
            e.logIx()
        }
        return null
    }

    /**
     * Looks up a nap with the same sleepId, which is the nap's start time. A match is overwritten
     * with the new values and the method returns; otherwise the new nap is appended.
     */
    fun mergeNap(sleepNapList: MutableList<SleepSummary>, newNap: SleepSummary) {
        var isFind = false
        for (oldRaw in sleepNapList) {
            //--------------------------start----------------------------
            //如果SleepId相同，则合并睡眠详情，否则为新增的一条
            if (oldRaw.sleepId == newNap.sleepId) {
                oldRaw.apply {
                    this.device = newNap.device
                    this.startTime = newNap.startTime
                    this.endTime = newNap.endTime
                    this.deepDuration = newNap.deepDuration
                    this.lightDuration = newNap.lightDuration
                    this.awakeDuration = newNap.awakeDuration
                    this.remDuration = newNap.remDuration
                    this.awakeTimes = newNap.awakeTimes
                    this.totalDuration = newNap.totalDuration
                    this.date = newNap.date
                    this.measureType = 0
                    this.sleepType = Constant.SLEEP_NIGHT
                }
                isFind = true
            }
            // Returns after the first match, so any later entries with the same id are left alone.
            if (isFind) return
            //---------------------------end-----------------------------
        }
        if (!isFind) sleepNapList.add(newNap)
    }
}
