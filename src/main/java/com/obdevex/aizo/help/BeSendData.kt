/*
 * Decodes payloads from device notification packets and turns them into health, sleep, dial, sport
 * and control events passed to AizoBtCommend. handlePacket reads the first two payload bytes as a
 * command key and launches a coroutine on scope. The matching branch runs through Ktx.runIo, and
 * any error it raises is logged rather than thrown. Sleep data spans three commands that share
 * state: 7575 stores the summary, 9595 appends detail records, and 9596 waits, checks both parts,
 * sends them and clears them. Several branches answer the device through requestHex, and close2
 * drops the pending sleep state and closes the sport helper.
 */
package com.obdevex.aizo.help

import ble.packet.BlePkgByte
import com.obdevex.aizo.ble.ext.alog
import com.obdevex.aizo.ble.ext.alogI
import com.obdevex.aizo.ble.ext.onErrorReturn
import com.obdevex.aizo.ble.ext.tryAwait
import com.obdevex.aizo.ble.util.AizoLog
import com.obdevex.aizo.ble.util.Ktx
import com.obdevex.aizo.ble.util.TimeUtil
import com.obdevex.aizo.commend.AizoBtCommend
import com.obdevex.aizo.commend.BtDials
import com.obdevex.aizo.ext.allDialsBean
import com.obdevex.ringsdk.ext.cleanDay
import com.obdevex.aizo.ext.sleepDetail
import com.obdevex.aizo.ext.split
import com.obdevex.aizo.ext.status
import com.obdevex.aizo.ext.stepInfo
import com.obdevex.aizo.ext.toHex
import com.obdevex.aizo.ext.toIntBig
import com.obdevex.aizo.sdk.bean.CurrentDials
import com.obdevex.aizo.sdk.bean.SleepDetail
import com.obdevex.aizo.sdk.bean.SleepTotal
import com.obdevex.aizo.sdk.bean.StepInfo
import com.obdevex.aizo.util.AizoComUtil
import com.obdevex.aizo.util.BtSendUtil
import com.obdevex.aizo.util.ByteUtil
import java.util.ArrayList
import java.util.Collections
import kotlinx.coroutines.delay

/**
 * Parses incoming command payloads and dispatches them; the same aizoBtCommend receives both the
 * decoded data and the reply packets.
 */
internal class BeSendData(val aizoBtCommend: AizoBtCommend) : BaseBeHelp(aizoBtCommend) {

    /**
     * Layout of each 4-byte history record: 1-byte value, 2-byte time offset, then 1 trailing byte
     * that no branch reads.
     */
    private val headerLayout = intArrayOf(1, 2, 1)
    /**
     * Layout of a real-time reading: 2-byte command, 6-byte timestamp for AizoComUtil.getTimeLong,
     * then a 1-byte value.
     */
    private val bodyLayout = intArrayOf(2, 6, 1)
    /**
     * Sleep detail records collected over several 9595 packets; each packet runs in its own
     * coroutine, so the list is synchronized, and it is read and cleared by the 9596 branch.
     */
    private val sleepInfoList = lazy { Collections.synchronizedList(mutableListOf<SleepDetail>()) }
    /**
     * Latest sleep summary from a 7575 packet; it stays null until one parses, and it is reset
     * after each 9596 handling or close2.
     */
    private var sleepTotal: SleepTotal? = null
    /**
     * Created on first use; close2 also forces creation, because it calls close() through
     * getSportSendHelp().
     */
    private val sportSendHelp = lazy {
        SportSendHelp(aizoBtCommend)
    }

    /**
     * Resets both halves of the pending sleep data together, so a later 9596 never pairs a new
     * summary with stale details or the reverse.
     */
    private fun clearSleepData() {
        sleepTotal = null
        sleepInfoList.value.clear()
    }

    private fun getSportSendHelp() = sportSendHelp.value

    /**
     * Runs the base cleanup first, then discards any half-received sleep batch and closes the
     * sport helper.
     */
    override fun close2() {
        super.close2()
        clearSleepData()
        getSportSendHelp().close()
    }

    /**
     * Entry point for every notification; packets with a null payload are ignored, and work is
     * handed off to a coroutine so the caller returns at once.
     */
    fun handlePacket(pkgByte: BlePkgByte) {
        val payload = pkgByte.payload

        if (payload != null) {
            // The payload continues only when splitting on a 2-byte layout yields exactly one
            // piece, and that piece becomes the command key.
            val arrayList = payload.split(intArrayOf(2))
            if (arrayList.size == 1) {
                val cmd = arrayList[0].toHex(false)
                alogI(cmd, "Receive.CMD")
                // Each packet gets its own coroutine, so branches for different packets can
                // overlap; the sleep branches rely on the delay in 9596 to let pending 9595 work
                // finish.
                scope.launch {
                    Ktx.runIo {
                        when (cmd) {
                            "2001" -> {
                                // Byte 2 is the find flag: 1 starts the phone-finding action, and
                                // any other value stops it; a 2-byte payload does nothing.
                                if (payload.size > 2) {
                                    val isFind = payload[2].toInt() == 1
                                    if (isFind) {
                                        aizoBtCommend.startFindPhone()
                                    } else {
                                        aizoBtCommend.stopFindPhone()
                                    }
                                }
                            }
                            "3101" -> {
                                aizoBtCommend.needWeather(1)
                            }
                            "3102" -> {
                                aizoBtCommend.needWeather(2)
                            }
                            "3103" -> {
                                aizoBtCommend.needWeather(3)
                            }
                            "3111" -> {
                                aizoBtCommend.needWeather(4)
                            }
                            "7575" -> {
                                // Summaries shorter than 16 bytes are dropped without touching
                                // sleepTotal.
                                if (payload.size < 16) return@runIo
                                // A 27-byte payload uses the newer layout, whose field widths sum
                                // to 2+1+2+2+2+1+2+2+2+2+3+6 = 27; any other size is split with
                                // the older layout, which sums to 28.
                                val isNewSleep = payload.size == 27
                                val dataSplit = if (isNewSleep) {
                                    // Fields by index: 0 command, 1 type, 2 deep, 3 light, 4
                                    // awake, 5 awake count (1 byte), 6 eye movement, 7 unused, 8
                                    // and 9 start and end times, then 10 as a 3-byte date.
                                    payload.split(intArrayOf(2, 1, 2, 2, 2, 1, 2, 2, 2, 2, 3, 6))
                                } else {
                                    // The older layout keeps indexes 8 and 9 but adds two 3-byte
                                    // fields at 10 and 11 that go with the start and end times,
                                    // and moves the date to a 4-byte field at 12.
                                    payload.split(intArrayOf(2, 1, 2, 2, 2, 1, 2, 2, 2, 2, 3, 3, 4))
                                }
                                if (dataSplit.size >= 10) {
                                    val type = dataSplit[1].toIntBig()
                                    val deepTime = dataSplit[2].toIntBig()
                                    val lightTime = dataSplit[3].toIntBig()
                                    val awakeTime = dataSplit[4].toIntBig()
                                    val awakeCount = dataSplit[5].toIntBig()
                                    val eyeMoveTime = dataSplit[6].toIntBig()
                                    // The field at index 7 is converted, but the result is
                                    // discarded.
                                    dataSplit[7].toIntBig()
                                    // Newer-format start and end times are resolved against the
                                    // cleanDay value of the current time, not against a date from
                                    // the packet.
                                    val cleanDay = System.currentTimeMillis().cleanDay()
                                    val startTime: Long
                                    val endTime: Long
                                    val timeBytes: ByteArray
                                    if (isNewSleep) {
                                        // In the newer layout, the 2-byte start and end values are
                                        // resolved against today's cleanDay value.
                                        startTime = BtSendUtil.getSleepTimeLong(dataSplit[8].toIntBig(), cleanDay)
                                        endTime = BtSendUtil.getSleepTimeLong(dataSplit[9].toIntBig(), cleanDay)
                                        timeBytes = dataSplit[10]
                                    } else {
                                        // In the older layout, each 3-byte field is passed with
                                        // its 2-byte value to a different overload of
                                        // getSleepTimeLong.
                                        startTime = BtSendUtil.getSleepTimeLong(dataSplit[10], dataSplit[8].toIntBig())
                                        endTime = BtSendUtil.getSleepTimeLong(dataSplit[11], dataSplit[9].toIntBig())
                                        timeBytes = dataSplit[12]
                                    }
                                    // Only the first three bytes of the date field are read, as
                                    // year, month and day, even when the field is 4 bytes long.
                                    val year = timeBytes[0].toInt()
                                    val month = timeBytes[1].toInt()
                                    val day = timeBytes[2].toInt()
                                    alogI("开始时间：${TimeUtil.getTime2(startTime)}，结束时间：${TimeUtil.getTime2(endTime)}")
                                    val currentZeroTime = System.currentTimeMillis().cleanDay()
                                    // Each parsed summary replaces the previous one; timeId is the
                                    // day key that 9596 later compares against today.
                                    sleepTotal = SleepTotal().apply {
                                        this.timeId = currentZeroTime
                                        this.type = type
                                        this.mac = aizoBtCommend.mac
                                        this.deepSleep = deepTime
                                        this.lightSleep = lightTime
                                        this.awake = awakeTime
                                        this.eyeMovement = eyeMoveTime
                                        this.year = year
                                        this.month = month
                                        this.day = day
                                        this.awakeTimes = awakeCount
                                        // The total counts only deep and light sleep, so awake and
                                        // eye movement time are excluded; for example, deep 120
                                        // and light 200 give 320.
                                        this.sleepAllTime = deepTime + lightTime
                                        this.startTimeMillis = startTime
                                        this.endTimeMillis = endTime
                                    }
                                }
                            }

                            "9595" -> {
                                val currentZeroTime = System.currentTimeMillis().cleanDay()
                                // Splits the payload into the 2-byte command and everything after
                                // it, which holds packed 8-byte detail records.
                                val dataSplit = payload.split(intArrayOf(2, payload.size - 2))
                                if (dataSplit.size < 2) return@runIo
                                // For example, a 26-byte payload leaves 24 data bytes, which gives
                                // 3 records.
                                val count = dataSplit[1].size / 8
                                alogI("睡眠详细数据个数=$count")
                                if (count > 0) {
                                    dataSplit[1].split(8).forEach {
                                        val str = it.toHex(false)
                                        // Records of all 0xFF bytes or all zero bytes are treated
                                        // as padding and skipped.
                                        if (str != "FFFFFFFFFFFFFFFF") {
                                            if (str != "0000000000000000") {
                                                val sleepDetail = it.sleepDetail(aizoBtCommend.mac)
                                                if (sleepDetail != null) {
                                                    // Each detail gets the same day key as the summary,
                                                    // so 9596 can check that the two parts belong to the
                                                    // same day.
                                                    sleepDetail.timeId = currentZeroTime
                                                    alogI("睡眠详细数据=ID${sleepDetail.timeId}   ${TimeUtil.getTime1(sleepDetail.timeMillis)}    mode=${sleepDetail.mode}    flag=${sleepDetail.flag}")
                                                    sleepInfoList.value.add(sleepDetail)
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            "9596" -> {
                                // Waits five seconds so that coroutines still handling earlier
                                // 9595 packets can add their records before the list is checked.
                                delay(5000L)
                                val today = System.currentTimeMillis().cleanDay()
                                alogI("接收睡眠数据完成")
                                // Each of the three checks below discards the whole batch: a
                                // missing summary, no details, or a day key that is not today.
                                if (sleepTotal == null) {
                                    alogI("睡眠数据不一致，丢弃")
                                    clearSleepData()
                                    return@runIo
                                }
                                if (sleepInfoList.value.isEmpty()) {
                                    alogI("睡眠数据不一致，丢弃")
                                    clearSleepData()
                                    return@runIo
                                }
                                // Only the first detail's key is compared; if the day changes
                                // between the 7575 and 9596 packets, the batch is dropped instead
                                // of being filed under the wrong day.
                                if (sleepTotal?.timeId != today || sleepInfoList.value[0].timeId != today) {
                                    alogI("睡眠数据不一致，丢弃")
                                    clearSleepData()
                                    return@runIo
                                }
                                // Sends a copy of the list, so the clearSleepData call that
                                // follows cannot empty the list that sendSleepData received.
                                sendSleep(sleepTotal!!, sleepInfoList.value.toMutableList())
                                // Tells the device with 95 97 that the sleep batch was taken; this
                                // is sent only on the success path.
                                aizoBtCommend.requestHex(byteArrayOf(0x95.toByte(), 0x97.toByte()))
                                clearSleepData()
                            }
                            "7172" -> {
                                // Real-time stress reading: the 6-byte timestamp at index 1 and
                                // the value at index 2 follow bodyLayout; isImmediate keeps its
                                // default of true.
                                val dataSplit = payload.split(bodyLayout)
                                if (dataSplit.size >= 3) {
                                    val datetime = AizoComUtil.getTimeLong(dataSplit[1])
                                    val pressure = dataSplit[2].toIntBig()
                                    sendPressure(datetime, pressure)
                                }
                            }
                            "7161" -> {
                                // History heart-rate block: the 2-byte command, then 4-byte
                                // records of rate and time offset.
                                val dataSplit = payload.split(intArrayOf(2, payload.size - 2))
                                if (dataSplit.size < 2) return@runIo
                                val byteArray = dataSplit[1]
                                // The BtSendUtil.checkArray result for 4-byte records decides
                                // whether the block is processed at all.
                                if (!BtSendUtil.checkArray(byteArray, 4)) return@runIo
                                val count = byteArray.size / 4
                                for (i in 0 until count) {
                                    val readBytes = ByteArray(4)
                                    System.arraycopy(byteArray, i * 4, readBytes, 0, 4)
                                    // For example, a 12-byte block yields 3 records, and each is
                                    // split into a 1-byte rate, a 2-byte offset and 1 ignored
                                    // byte.
                                    val split = readBytes.split(headerLayout)
                                    val heartRate = split[0].toIntBig()
                                    val datetime = BtSendUtil.getDeviation(split[1].toIntBig())
                                    // Records whose resolved time is later than now are skipped;
                                    // the rest are reported as history readings.
                                    if (datetime < System.currentTimeMillis()) {
                                        sendHeartRate(datetime, heartRate, false)
                                    }
                                }
                            }
                            "7262" -> {
                                // Blood-oxygen history uses the same 4-byte record format and the
                                // same checks as the heart-rate history branch.
                                val dataSplit = payload.split(intArrayOf(2, payload.size - 2))
                                if (dataSplit.size < 2) return@runIo
                                val byteArray = dataSplit[1]
                                if (!BtSendUtil.checkArray(byteArray, 4)) return@runIo
                                val count = byteArray.size / 4
                                for (i in 0 until count) {
                                    val readBytes = ByteArray(4)
                                    System.arraycopy(byteArray, i * 4, readBytes, 0, 4)
                                    val split = readBytes.split(headerLayout)
                                    val bloodOxygen = split[0].toIntBig()
                                    val datetime = BtSendUtil.getDeviation(split[1].toIntBig())
                                    if (datetime < System.currentTimeMillis()) {
                                        sendBloodOxygen(datetime, bloodOxygen, false)
                                    }
                                }
                            }
                            "7272" -> {
                                // Real-time blood-oxygen reading with the same bodyLayout fields
                                // as 7172.
                                val dataSplit = payload.split(bodyLayout)
                                if (dataSplit.size >= 3) {
                                    val datetime = AizoComUtil.getTimeLong(dataSplit[1])
                                    val bloodOxygen = dataSplit[2].toIntBig()
                                    sendBloodOxygen(datetime, bloodOxygen)
                                }
                            }
                            "7162" -> {
                                val dataSplit = payload.split(intArrayOf(2, payload.size - 2))
                                if (dataSplit.size < 2) return@runIo
                                val byteArray = dataSplit[1]
                                if (!BtSendUtil.checkArray(byteArray, 4)) return@runIo
                                val count = byteArray.size / 4
                                for (i in 0 until count) {
                                    val readBytes = ByteArray(4)
                                    System.arraycopy(byteArray, i * 4, readBytes, 0, 4)
                                    val split = readBytes.split(headerLayout)
                                    val pressure = split[0].toIntBig()
                                    // The stress history offset is multiplied by 30 before
                                    // conversion, unlike the heart-rate and blood-oxygen history;
                                    // for example, an offset of 4 is passed as 120.
                                    val datetime = BtSendUtil.getDeviation(split[1].toIntBig() * 30)
                                    if (datetime < System.currentTimeMillis()) {
                                        sendPressure(datetime, pressure, false)
                                    }
                                }
                            }
                            "7373" -> {
                                // The step record is parsed from the whole payload, and a null
                                // parse result sends nothing.
                                val stepInfo = stepInfo(payload)
                                if (stepInfo != null) {
                                    sendStep(stepInfo)
                                }
                            }
                            "7171" -> {
                                // Real-time heart-rate reading with the same bodyLayout fields as
                                // 7172.
                                val dataSplit = payload.split(bodyLayout)
                                if (dataSplit.size >= 3) {
                                    val datetime = AizoComUtil.getTimeLong(dataSplit[1])
                                    val heartRate = dataSplit[2].toIntBig()
                                    sendHeartRate(datetime, heartRate)
                                }
                            }
                            "7979" -> {
                                // The emergency layout 2+1+6+1+2+2 needs 14 bytes, and shorter
                                // payloads are dropped before splitting.
                                if (payload.size < 14) return@runIo
                                val dataSplit = payload.split(intArrayOf(2, 1, 6, 1, 2, 2))
                                val timeM = AizoComUtil.getTimeLong(dataSplit[2])
                                val type = dataSplit[1].toIntBig()
                                sendEmergency(timeM, type)
                                // The acknowledgement is 0x39 0x39 followed by the alarm type byte
                                // the device sent, so its type 1 gives the reply 39 39 01.
                                aizoBtCommend.requestHex(ByteUtil.concatAll(byteArrayOf(0x39, 0x39), dataSplit[1]))
                            }
                            "AA01" -> {
                                // Answers AA01 with AA02 and reads nothing else from the payload.
                                aizoBtCommend.requestHex(byteArrayOf(0xAA.toByte(), 0x02.toByte()))
                            }
                            "100A", "2009" -> {
                                // Resets first, then disconnects; this order lets the reset go out
                                // while the link is still up.
                                aizoBtCommend.sendReset()
                                aizoBtCommend.disconnect()
                            }
                            "2027" -> {
                                // Dial list page: the 2-byte command, a 1-byte total, then packed
                                // 18-byte dial records.
                                val table = payload.split(intArrayOf(2, 1, payload.size - 3))
                                if (table.size < 3) return@runIo
                                val size = table[1].toIntBig() // 总张数
                                BtDials.allDialSize = size
                                val byteArray = table[2]
                                val dialArray = ArrayList<CurrentDials>()
                                // Leftover bytes beyond a whole 18-byte record are ignored, and
                                // records that allDialsBean cannot parse are dropped.
                                val count = byteArray.size / 18
                                for (i in 0 until count) {
                                    val readBytes = ByteArray(18)
                                    System.arraycopy(
                                        byteArray,
                                        i * 18,
                                        readBytes,
                                        0,
                                        18
                                    )
                                    val dial = allDialsBean(readBytes, aizoBtCommend.mac)
                                    if (dial != null) {
                                        dialArray.add(dial)
                                    }
                                }
                                // Pages are appended to the shared BtDials.allDials, so the list
                                // grows across several 2027 packets.
                                BtDials.allDials.addAll(dialArray)

                                val listSize = BtDials.allDials.size
                                // The listing is complete only when the collected count equals the
                                // announced total; for example, a total of 5 sent as pages of 3
                                // and 2 reaches 5 on the second page.
                                if (size == listSize) {
                                    alogI("接收完所有表盘")
                                }
                            }
                            "9696" -> {
                                // Sport state, target and info payloads are parsed by the lazily
                                // created SportSendHelp.
                                getSportSendHelp().handleSportState(payload)
                            }

                            "7675" -> {
                                val table = payload.split(intArrayOf(2, 1, 6))
                                // Sport start request: the callback runs only when a 6-byte
                                // sport-type field is present, and otherwise the result counts as
                                // refused.
                                val response = if (table.size >= 3) {
                                    aizoBtCommend.sportStart()
                                } else {
                                    false
                                }
                                val array = byteArrayOf(0x36.toByte(), 0x51.toByte())
                                // The 6-byte sport type is echoed back, with zeros used when it is
                                // missing, so the reply is always 2+6+1 = 9 bytes.
                                val sportType = table.getOrNull(2) ?: ByteArray(6)
                                // The final reply byte is 1 if the callback returned true and 2
                                // otherwise; an accepted start answers 36 51, the type, then 01.
                                val byte = byteArrayOf((if (response) 1 else 2).toByte())
                                aizoBtCommend.requestHex(
                                    ByteUtil.concatAll(array, sportType, byte)
                                )
                            }
                            "7673" -> {
                                // End, pause and the sportPursue request follow the same pattern,
                                // answering with 36 52, 36 53 and 36 54 respectively.
                                val table = payload.split(intArrayOf(2, 1, 6))
                                val response = if (table.size >= 3) {
                                    aizoBtCommend.sportEnd()
                                } else {
                                    false
                                }
                                val array = byteArrayOf(0x36.toByte(), 0x52.toByte())
                                val sportType = table.getOrNull(2) ?: ByteArray(6)
                                val byte = byteArrayOf((if (response) 1 else 2).toByte())
                                aizoBtCommend.requestHex(
                                    ByteUtil.concatAll(array, sportType, byte)
                                )
                            }
                            "7674" -> {
                                val table = payload.split(intArrayOf(2, 1, 6))
                                val response = if (table.size >= 3) {
                                    aizoBtCommend.sportPause()
                                } else {
                                    false
                                }
                                val array = byteArrayOf(0x36.toByte(), 0x53.toByte())
                                val sportType = table.getOrNull(2) ?: ByteArray(6)
                                val byte = byteArrayOf((if (response) 1 else 2).toByte())
                                aizoBtCommend.requestHex(
                                    ByteUtil.concatAll(array, sportType, byte)
                                )
                            }
                            "7672" -> {
                                val table = payload.split(intArrayOf(2, 1, 6))
                                val response = if (table.size >= 3) {
                                    aizoBtCommend.sportPursue()
                                } else {
                                    false
                                }
                                val array = byteArrayOf(0x36.toByte(), 0x54.toByte())
                                val sportType = table.getOrNull(2) ?: ByteArray(6)
                                val byte = byteArrayOf((if (response) 1 else 2).toByte())
                                aizoBtCommend.requestHex(
                                    ByteUtil.concatAll(array, sportType, byte)
                                )
                            }
                            "7878" -> {
                                // Only status packets whose byte 2 equals 2 are parsed, and only
                                // their electricity value is forwarded as battery level.
                                val dataSplit = payload.split(intArrayOf(2, 1))
                                if (dataSplit.size < 2) return@runIo
                                if (dataSplit[1].toIntBig() == 2) {
                                    val status = status(payload)
                                    if (status != null) {
                                        aizoBtCommend.sendBattery(status.electricity)
                                    }
                                }
                            }

                            "9697" -> {
                                getSportSendHelp().handleSportTarget(payload)
                            }
                            "7676" -> getSportSendHelp().handleSportInfo(payload)
                        }
                    }.onErrorReturn {
                        alog(it)
                    }.tryAwait()
                }
            }
        }
    }

    /**
     * Readings outside the range accepted by BtSendUtil.isAvailHr are dropped silently;
     * isImmediate separates live readings from history records.
     */
    private fun sendHeartRate(timeMillis: Long, heartRate: Int, isImmediate: Boolean = true) {
        if (!BtSendUtil.isAvailHr(heartRate)) return
        alogI("检测时间：${TimeUtil.getTime1(timeMillis)}，心率值：$heartRate，实时数据：$isImmediate")
        aizoBtCommend.sendHeartRateData(timeMillis, heartRate, isImmediate)
    }

    /**
     * Stress values are filtered by BtSendUtil.isAvailPre before they are logged and forwarded.
     */
    private fun sendPressure(timeMillis: Long, pressure: Int, isImmediate: Boolean = true) {
        if (!BtSendUtil.isAvailPre(pressure)) return
        alogI("检测时间：${TimeUtil.getTime1(timeMillis)}，压力值：$pressure，实时数据：$isImmediate")
        aizoBtCommend.sendPressureData(timeMillis, pressure, isImmediate)
    }

    /**
     * Blood-oxygen values are filtered by BtSendUtil.isAvailBo before they are logged and
     * forwarded.
     */
    private fun sendBloodOxygen(timeMillis: Long, bloodOxygen: Int, isImmediate: Boolean = true) {
        if (!BtSendUtil.isAvailBo(bloodOxygen)) return
        alogI("检测时间：${TimeUtil.getTime1(timeMillis)}，血氧值：$bloodOxygen，实时数据：$isImmediate")
        aizoBtCommend.sendBloodOxygenData(timeMillis, bloodOxygen, isImmediate)
    }

    /**
     * Skips an empty or null detail list; the 9596 branch has already checked this, so the guard
     * only matters for other callers.
     */
    private fun sendSleep(sleepTotal: SleepTotal, detailList: MutableList<SleepDetail>?) {
        if (detailList.isNullOrEmpty()) return
        aizoBtCommend.sendSleepData(sleepTotal, detailList)
        // Dumping each detail record happens only in debug logging, since a night's sleep can hold
        // many records.
        if (AizoLog.debug) {
            alogI("sleepTotal=$sleepTotal")
            alogI(detailList.size, "detailList.size")
            detailList.onEachIndexed { index, sleepDetail ->
                alogI("$index=$sleepDetail")
            }
        }

    }

    private fun sendStep(stepInfo: StepInfo) {
        // Step records with a zero or negative timestamp are not forwarded.
        if (stepInfo.timeMillis <= 0) return
        alogI(stepInfo.step, "步数")
        aizoBtCommend.sendStepData(stepInfo)
    }

    /**
     * Emergency events are forwarded without any value filtering; the reply to the device is sent
     * by the 7979 branch itself.
     */
    private fun sendEmergency(timeMillis: Long, type: Int) {
        alogI("紧急信息时间：${TimeUtil.getTime1(timeMillis)}，报警类型：$type")
        aizoBtCommend.sendEmergencyData(timeMillis, type)
    }

}
