/*
 * Runs one ECG measurement on the connected ring and turns its Bluetooth packets into filtered
 * waveform points, a diagnosis and a summary record. startMeasure checks the device's ECG
 * authority, sends the start command and, once the ring accepts, arms a timeout and starts a loop.
 * process queues incoming packets by packet number, the loop hands them to processDetail strictly
 * in order, and each decoded batch goes through the SIMO filter and back to the callback.
 * receiveEcgDataEnd closes the session, runs the SIMO diagnosis and passes the outcome to
 * callResult. All state lives in this singleton, so reset must run before a new session.
 */
package com.obdevex.ringsdk.be

import com.obdevex.aizo.ble.ext.startDelay
import com.obdevex.aizo.ble.util.Ktx
import com.obdevex.aizo.ext.split
import com.obdevex.aizo.ext.toIntBig
import com.obdevex.aizo.util.AizoComUtil
import com.obdevex.aizo.util.ByteUtil
import com.obdevex.ringsdk.bean.EcgDetail
import com.obdevex.ringsdk.bean.EcgMc
import com.obdevex.ringsdk.bean.EcgTotal
import com.obdevex.ringsdk.callback.BCallback
import com.obdevex.ringsdk.ecg.ECGCallback
import com.obdevex.ringsdk.ext.bytesToSignInt
import com.obdevex.ringsdk.ext.cleanDay
import com.obdevex.ringsdk.ext.logBx
import com.obdevex.ringsdk.ext.toByteArray
import com.obdevex.ringsdk.util.DeviceAuthManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.brinobex.product.ext.toRoundingInt
import com.obdevex.aizo.ble.util.Ktx.runIo
import com.simo.ecgsdk.ECGManager
import telviBex.CommandCodes
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.PriorityBlockingQueue
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * A singleton, so a second startMeasure resets the lists, queue and callback of any session
 * already running.
 */
object EcgManager : BaseManager() {
    internal val ecgTag = ""
    private const val MEASURE_TYPE = 4
    /**
     * 90 * 1000 = 90000 ms of waiting for the end of data before the timeout error is reported.
     */
    private const val TIMEOUT = 90 * 1000L
    /**
     * A diagnosis whose confidence is below 0.88 is reported as result -1 instead of its rhythm
     * code.
     */
    const val ECG_CONFIDENCE = 0.88
    const val ECG_ERROR_START_FAIL = 1
    const val ECG_ERROR_ACCESS_DENIED = 2
    const val ECG_ERROR_MEASURE_TIMEOUT = 3
    const val ECG_ERROR_DATA_ERROR = 4

    /**
     * processDetail fills ecgFilterList, ecgDiagnoseList and ecgHrList in step, one entry per
     * sample, and only reset clears them.
     */
    var ecgFilterList = mutableListOf<EcgDetail>()
    var filterLi = mutableListOf<Float>()
    var ecgHrList = mutableListOf<Int>()
    var ecgDiagnoseList = mutableListOf<Float>()
    private var timeOutJob: Job? = null

    /**
     * The callback is assigned after reset, because reset sets mEcgCallback to null.
     */
    fun startMeasure(wearType: Int, callback: ECGCallback) {
        initSIMOECG()
        reset()
        mEcgCallback = callback
        aLifeScope.launch {
            val auth = runIo {
                DeviceAuthManager.checkDeviceAuthorityByType(
                    currentMac, DeviceAuthManager.AuthType.ECG
                )
            }.await()
            // Without ECG authority no start command is sent, and the caller only receives
            // ECG_ERROR_START_FAIL.
            if (!auth) {
                runMain {
                    mEcgCallback?.onError(ECG_ERROR_START_FAIL)
                }
                return@launch
            }

            val result = runIo {
                BtHelper.requestHex(
                    CommandCodes.measure(MEASURE_TYPE.toByte(), wearType.toByte()),
                    byteArrayOf(0x71, 0x51),
                    ""
                )
            }.await()

            // The ring accepted only if a reply came back and its last byte is 1. Only then do the
            // timeout and the ordered processing loop start.
            if (result != null && result.last() == 1.toByte()) {
                runMain {
                    mEcgCallback?.onStart()
                }
                startTimeOut()
                startProcessingLoop()
            } else {
                runMain {
                    mEcgCallback?.onError(ECG_ERROR_ACCESS_DENIED)
                }
            }
        }
    }

    /**
     * Any earlier timeout is cancelled first. The new job runs onError through
     * startDelay(TIMEOUT), so cancelTimeout is how receiveEcgDataEnd, reset and stopMeasure
     * withdraw it.
     */
    fun startTimeOut() {
        cancelTimeout()
        timeOutJob = aLifeScope.launch {
            Ktx.runMain {
                mEcgCallback?.onError(ECG_ERROR_MEASURE_TIMEOUT)
            }.startDelay(TIMEOUT).await()
        }
    }

    fun cancelTimeout() {
        timeOutJob?.cancel()
    }

    /**
     * recordIndex goes back to 1 so the loop waits for packet number 1 again. Clearing rcvEnd lets
     * process accept packets.
     */
    fun reset() {
        recordIndex = 1
        ecgFilterList.clear()
        filterLi.clear()
        ecgDiagnoseList.clear()
        ecgHrList.clear()
        packetQueue.clear()
        rcvEnd = false
        mEcgCallback = null
        cancelTimeout()
    }

    /**
     * reset drops the callback first, so no onReceive or onFinish reaches the caller after
     * stopping. The stop result is true whenever any reply arrives.
     */
    fun stopMeasure(callback: BCallback) {
        reset()
        cancelTimeout()
        processJob?.cancel()
        aLifeScope.launch {
            val result = runIo {
                BtHelper.requestHex(CommandCodes.stop(MEASURE_TYPE.toByte()), byteArrayOf(0x71, 0x51))
            }.await()
            runMain {
                callback.result(result != null)
            }
        }
    }

    /**
     * Clears the SIMO library's filter buffer so continueProcess does not carry samples over from
     * an earlier session.
     */
    private fun initSIMOECG() {
        ECGManager.shared().resetBuffer()
        logBx("------------>initSIMOECG", ecgTag)
    }

    private var mEcgCallback: ECGCallback? = null

    var startTime: Long = 0L
    var frequency = 0
    private var processJob: Job? = null
    /**
     * Set by receiveEcgDataEnd. While true, process rejects every packet.
     */
    var rcvEnd: Boolean = false


    @Synchronized
    internal fun processDetail(data: EcgMc) {
        val sList = mutableListOf<Float>()

        val sList1 = data.list[1]
        val sList2 = data.list[2]
        val sList3 = data.list[3]
        val sList4 = data.list[4]
        val sList5 = data.list[5]
        val sList7 = data.list[7]

        val eId = AizoComUtil.getTimeLong(sList1)
        val frequency = sList2.toIntBig()
        val currentPktNum = sList3.toIntBig()  // 当前是第几个数据封包
        logBx("currentPktNum $currentPktNum", ecgTag)
        val totalSize = sList4.toIntBig()      // 整个数组的大小
        val bytesPerData = sList5.toIntBig()   // bytesPerData 目前是 2 或者 4
        val samplesEvery = sList7

        // Guards the division below. A packet with zero or negative sample width is skipped whole.
        if (bytesPerData <= 0) {
            logBx("bytesPerData $bytesPerData", ecgTag)
            return
        }

        var value: Float = 0f
        // Integer division drops trailing bytes. For example, 41 bytes at 2 bytes per sample give
        // 20 samples.
        val dataCount: Int = samplesEvery.size / bytesPerData
        // 循环获取心电数据

        val interval = (1000f / frequency).toRoundingInt()

        for (dataIndex in 0 until dataCount) {
            val byteArr = ByteArray(bytesPerData)
            System.arraycopy(samplesEvery, dataIndex * bytesPerData, byteArr, 0, bytesPerData)
            //小端
            when (bytesPerData) {
                2 -> {
                    // Two-byte samples are signed integers in tenths, so a raw value of -123
                    // becomes -12.3.
                    value = byteArr.bytesToSignInt().toFloat() / 10
                }

                4 -> {
                    // Four-byte samples are read as a little-endian float.
                    value = bytesToDecFloat(byteArr)
                }

                else -> {

                }
            }

            // Timestamps are offsets from the session start. With totalSize 500, 2 bytes per
            // sample and 250 Hz (interval 4 ms), packet 2 starts at 250 * 4 * 1 = 1000, so its
            // first sample gets 1004.
            val packetIndex = currentPktNum - 1
            val timeTagBase = (totalSize / bytesPerData) * interval * packetIndex
            val timeTag = timeTagBase + interval * (dataIndex + 1)
            ecgFilterList.add(EcgDetail().apply {
                this.ecgId = eId
                this.timeInMillis = timeTag.toLong()
                ecgValue = value
            })

            ecgDiagnoseList.add(value)
            ecgHrList.add(0)

            sList.add(value)
        }

        val doubleArray = DoubleArray(sList.size)
        sList.forEachIndexed { index, fl -> doubleArray[index] = fl.toDouble() }
        // Each packet's samples are fed to the SIMO filter with a fixed 250.0 Hz rate. The filter
        // keeps state between calls, which is why initSIMOECG resets it at start.
        val pair = ECGManager.shared().continueProcess(doubleArray, 250.0)
        logBx(
            "开始往UI丢ECG数据，simoQueue队列大小:${sList.size}${pair.first.size}${doubleArray.size}",
            ecgTag
        )
        filterLi.addAll(pair.first.map { it.toFloat() }.toMutableList())
        // filterLi accumulates over all packets. Only when its length matches the raw detail count
        // are the stored details overwritten with filtered values and the batch sent to onReceive.
        // Otherwise the packet is only logged.
        if (ecgFilterList.size == filterLi.size) {
            logBx("-->开始相同数据重新赋值..", ecgTag)
            for ((index, detail) in ecgFilterList.withIndex()) {
                detail.ecgValue = filterLi[index]
            }
            Gson().toJson(pair, object : TypeToken<Pair<DoubleArray, Int>>() {}.type).run {
                logBx("$this", ecgTag)
            }
            runMain {
                mEcgCallback?.onReceive(pair)
            }
        } else {
            logBx("-->SIMO过滤出来的数据跟原始数据大小不一致", ecgTag)
        }
    }

    /**
     * The loop checks the queue head every 10 ms and processes only the packet numbered
     * recordIndex. Lower numbers were already handled and are dropped. Higher numbers wait, so a
     * packet that never arrives stalls the loop until it is cancelled.
     */
    internal fun startProcessingLoop() {
        processJob?.cancel()
        processJob = aLifeScope.launch {
            while (isActive) {
                val sList = packetQueue.peek()
                if (sList == null) {
                    delay(10)
                    continue
                }
                if (sList.index == recordIndex) {
                    val source = packetQueue.poll()
                    if (source != null) {
                        logBx("$recordIndex", ecgTag)
                        processDetail(source)
                        recordIndex++
                    }
                } else if (sList.index < recordIndex) {
                    packetQueue.poll()
                    logBx("$recordIndex, got ${sList.index}", ecgTag)
                } else {
                    delay(10)
                }
            }
        }
    }


    /**
     * Acknowledges the end-of-data message with a fixed command.
     */
    fun sendEcgDataEndAck() {
        logBx("", ecgTag)
        BtHelper.requestHex(ByteUtil.concatAll(byteArrayOf(0x37, 0x15), byteArrayOf(0x01)))
    }

    /**
     * The timeout is cancelled before parsing. If the message splits into fewer than two parts,
     * the method returns without setting rcvEnd, so packets are still accepted.
     */
    fun receiveEcgDataEnd(bytes: ByteArray) {
        logBx("", ecgTag)

        cancelTimeout()
        val parts = bytes.split(2, bytes.size - 2)
        if (parts.size < 2) return
        rcvEnd = true

        val diagnoseList: MutableList<Float> = ecgDiagnoseList

        // No decoded samples means there is nothing to diagnose, so ECG_ERROR_DATA_ERROR is
        // reported.
        if (diagnoseList.isEmpty()) {
            runMain {
                mEcgCallback?.onError(ECG_ERROR_DATA_ERROR)
            }
            return
        }

        val instance: ECGManager = ECGManager.shared()
        val dou = DoubleArray(diagnoseList.size)
        diagnoseList.forEachIndexed { index, fl ->
            dou[index] = fl.toDouble()
        }

        // Diagnosis runs over every raw sample of the session at 250.0 Hz. Slot 0 is the waveform
        // passed to callResult, slot 1 the interval and count metrics, slot 2 the rhythm code and
        // its confidence.
        val diagnoseArr = instance.diagnose(dou, 250.0)

        if (diagnoseArr.isEmpty()) {
            runMain {
                mEcgCallback?.onError(ECG_ERROR_DATA_ERROR)
            }
            return
        }

        val ecg = diagnoseArr[0]
        val lead = diagnoseArr[1]
        val heart = diagnoseArr[2]

        val arRhythm = listOf(
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            ""
        )
        // getOrElse on arRhythm below keeps a rhythm code outside 0..7 from throwing when the log
        // text is built.
        val rhythm = heart.get(0).toInt()
        val confidence = heart[1]
        val heartHit = lead[10].toInt()
        val atrialHit = lead[11].toInt()
        val vCount = lead[12].toInt()

        logBx(ecg.size, "---------diagnose------------->测量后大小")

        // These formatted metrics are used only in the log text. The returned result uses just the
        // rhythm, the confidence and lead[1].
        val minHR = lead[0].fmt()
        val meanHR = lead[1].fmt()
        val maxHR = lead[2].fmt()
        val minRR = lead[3].fmt()
        val meanRR = lead[4].fmt()
        val maxRR = lead[5].fmt()
        val qt = lead[6].fmt()
        val qtc = lead[7].fmt()
        val pr = lead[8].fmt()
        val qrs = lead[9].fmt()
        var dfd = ""
        dfd += "minHR:" + minHR + ", "
        dfd += "meanHR:" + meanHR + ", "
        dfd += "maxHR:" + maxHR

        dfd += "\n"

        dfd += "minRR:" + minRR + ", "
        dfd += "meanHR:" + meanRR + ", "
        dfd += "maxHR:" + maxRR

        dfd += qt
        dfd += qtc
        dfd += pr
        dfd += qrs

        dfd += arRhythm.getOrElse(rhythm) { "" }
        dfd += confidence.fmt()
        dfd += heartHit
        dfd += atrialHit
        dfd += ", 室上性早搏数:" + vCount
        dfd += "\n"

        logBx(dfd, ecgTag)

        // For example, a confidence of 0.80 gives -1, while 0.95 keeps the rhythm code.
        val result =
            if (confidence < ECG_CONFIDENCE) {
                -1
            } else {
                rhythm
            }

        // lead[1], the mean heart rate, is truncated to an Int and becomes the record's average
        // heart rate.
        callResult(result, lead[1].toInt(), ecg)
    }

    // ============= 数据包处理 =============

    var recordIndex: Int = 1

    // 按包序号排序的待处理报文
    internal val packetQueue = PriorityBlockingQueue<EcgMc>(100) { t, other ->
        t.index.compareTo(other.index)
    }

    /**
     * Called for each raw data packet. It returns the packet number to acknowledge, 0 for a packet
     * with too few fields, or -1 once the session has ended.
     */
    @Synchronized
    fun process(bytes: ByteArray): Int {
        val failed = -1

        if (rcvEnd) {
            logBx("${rcvEnd},不再处理后续3712的报文", ecgTag)
            return failed
        }

        val sListx = bytes.split()
        val currentIndex: Int

        // Field 7 is read, so at least 8 fields are needed. startTime and frequency keep the
        // values of the latest packet, and callResult uses them.
        if (sListx.size >= 8) {
            val sList1 = sListx[1]
            val sList2 = sListx[2]
            val sList3 = sListx[3]
            val sList4 = sListx[4]
            val sList5 = sListx[5]
            val sList7 = sListx[7]

            startTime = AizoComUtil.getTimeLong(sList1)
            frequency = sList2.toIntBig()
            val currentPktNum = sList3.toIntBig()  // 当前是第几个数据封包
            currentIndex = currentPktNum
            val totalSize = sList4.toIntBig()      // 整个数组的大小
            val bytesPerData = sList5.toIntBig()   // bytesPerData 目前是 2 或者 4
            val samplesEvery = sList7

            val sList = EcgMc(currentPktNum, sListx)
            packetQueue.offer(sList)
        } else {
            logBx("", ecgTag)
            currentIndex = 0
        }

        logBx("收到蓝牙报文的报序号 ${currentIndex}", ecgTag)

        return currentIndex
    }

    // ===== 回调和处理 =====

    fun callResult(result: Int, hr: Int, data: DoubleArray) {
        logBx("${ecgFilterList.size}", ecgTag)
        // A result of -1 or 5 becomes 0 when the heart rate is within 50..120. For example, -1
        // with hr 72 gives 0, while -1 with hr 130 stays -1.
        val state = if ((result == -1 || result == 5)) {
            if (50 > hr || hr >= 121) {
                result
            } else {
                0
            }
        } else {
            result
        }

        // The record's id and start time are both the device time from the packets, and the
        // duration is fixed at 30.
        val addEcgTotalRecord =
            addEcgTotalRecord(
                eId = startTime,
                starttime = startTime,
                datetime = startTime.cleanDay(),
                duration = 30,
                frequency = frequency,
                result = state,
                avghr = hr
            )

        logBx(
            "拼接数据大小:${ecgFilterList.size},诊断后数据大小:${data.size}",
            ecgTag
        )
        // The diagnosed waveform replaces the filtered values index by index. If it is shorter,
        // the remaining details keep their filtered values.
        for ((i, detail) in ecgFilterList.withIndex()) {
            if (i < data.size) {
                detail.ecgValue = data[i].toFloat()
            }
        }
        logBx("", ecgTag)
        runMain {
            mEcgCallback?.onFinish(addEcgTotalRecord, ecgFilterList)
        }
    }

    /**
     * Only the first four bytes are decoded, as a little-endian float. Null gives 0, and fewer
     * than four bytes makes the buffer read throw.
     */
    fun bytesToDecFloat(bytes: ByteArray?): Float {
        if (bytes == null) return 0f
        val bb = ByteBuffer.wrap(bytes)
        bb.order(ByteOrder.LITTLE_ENDIAN)
        val floatBuffer = bb.asFloatBuffer()

        val count = bytes.size / 4
        val result: MutableList<Float> = ArrayList(count)
        val fp: Float = floatBuffer.get()
        for (i in 0 until count) {
            result.add(fp)
        }
        return fp
    }

    /**
     * The acknowledgement carries the phone's current time and the packet number being confirmed.
     */
    fun sendAck(currentPktNum: Int) {
        val data = ByteUtil.concatAll(
            byteArrayOf(0x37, 0x13),
            AizoComUtil.getTimeByte(System.currentTimeMillis()),
            currentPktNum.toByteArray()
        )
        BtHelper.requestHex(data, "")
    }

    /**
     * Only builds the summary for the current device address. Nothing here stores it.
     */
    fun addEcgTotalRecord(
        eId: Long = 0,                          //表id (测量开始的时间点)
        starttime: Long = 0,
        datetime: Long = 0,
        duration: Long = 0,                   // 测量时间：30s->30
        frequency: Int = 250,                   // 测量频率
        leads: Int = 1,
        result: Int = 0,                 // ECG诊断结果
        avghr: Int = 0
    ): EcgTotal {
        val ecgRecord = EcgTotal(
            currentMac,
            eId,
            starttime,
            duration,
            frequency,
            leads,
            result,
            avghr
        )
        return ecgRecord
    }


}
